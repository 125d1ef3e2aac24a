/*
 * Shows the server list, lets the user pick a server, and measures each server's delay with the
 * shell ping command. initServerList takes the list from AdSwitch.allServers when that list is
 * set. Otherwise loadCachedServers reads the stored JSON, and fetchServerList falls back to the
 * network, with ServerListRequestListener and ServerListRefreshTask refreshing the UI afterwards.
 * A test runs pingNode for each server on a 40-thread pool and writes the delays into
 * AdSwitch.allServers. It then copies that list into unsortedServers and sortedServers, sorts
 * sortedServers, and shows one of the two by the static sortMode. Picking a server writes it to
 * MMKV, and finish posts a MessageEvent.
 */
package com.pelronix.ravo.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelronix.ravo.App;
import com.pelronix.ravo.app.R;
import com.pelronix.ravo.dao.MessageEvent;
import com.pelronix.ravo.dao.ServerInfo;
import com.tencent.mmkv.MMKV;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import per.goweii.anylayer.b;
import per.goweii.anylayer.c;

import unnamed.AdSwitch;
import unnamed.ApiConfig;
import unnamed.DeviceInfo;
import unnamed.ApiRequest;
import unnamed.PeersInfoStore;
import unnamed.RequestManager;
import unnamed.TaskRunner;
import unnamed.ServerListAdapter;
import org.greenrobot.eventbus.EventBus;

public class ChooseActivity extends BaseActivity {

    public ImageView backButton;
    public ExpandableListView peerList;
    public ImageView speedButton;
    public ConstraintLayout speedTestLayout;

    /**
     * Mirrors whichever list the adapter shows; the click listeners index into it by group
     * position, so it must be replaced together with the adapter's data.
     */
    public List<ServerInfo> serverList = new ArrayList<>();
    /**
     * Set only after saveSelectedNode succeeds, and carried to subscribers in the MessageEvent
     * posted by finish.
     */
    public boolean connectionChanged = false;
    /**
     * Static, so the outcome of the last saveSelectedNode is shared across instances of this
     * screen.
     */
    public static boolean saveOk;
    public ServerListAdapter adapter;

    public ImageView sortButton;
    public ImageView stopButton;
    public FrameLayout loadingLayout;
    /**
     * Holds the future of every ping this instance submits; the completion step polls it until
     * each one is done. It is never cleared, so futures from earlier tests stay in it and pass the
     * isDone check at once.
     */
    public List<Future> pingFutures=new CopyOnWriteArrayList<>();
    public boolean runSpeedTest;
    /**
     * Guards finish so the MessageEvent is posted at most once per instance.
     */
    public boolean finished=false;
    public boolean needsRefresh;
    public boolean listSorted;
    public CompletableFuture<Void> pingTask;

    public static int coreCount = Runtime.getRuntime().availableProcessors();
    /**
     * Checked by the ping loops after each submission; Stop sets it and startSpeedTest clears it.
     */
    public static volatile boolean pingStopped = false;
    public static ExecutorService fixedPool = Executors.newFixedThreadPool(coreCount + 1);
    /**
     * Static and volatile, so while a test runs on one instance, sorting and new tests are refused
     * on every instance until the completion step clears it.
     */
    public static volatile  boolean testRunning = false;

    /**
     * Picks which copy, sorted or unsorted, is shown; being static, the choice survives closing
     * and reopening the screen.
     */
    public static enum SortMode{
        DEFAULT,
        SORTED
    }
    public static SortMode sortMode=SortMode.DEFAULT;
    /**
     * One pool per activity instance, shut down in onDestroy.
     */
    public ExecutorService pingExecutor=createPingExecutor();
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by runPingTests 10 s after a test starts; handling it only clears pending
                // copies and changes no state.
                case 0x112: // ping测试超时
                    handler.removeMessages(0x112);
                    break;
                // Posted by initServerList after 1000 ms or by the refresh dialog's OK after 1500
                // ms; the test starts interactively, so a VPN that is still connected brings the
                // dialog back.
                case 0x113: // 开始测速
                    handler.removeMessages(0x113);
                    runOnUiThread(() -> startSpeedTest(true));
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.connectOnStart=false;
        setContentView(R.layout.activity_choose);

        // The extra "run_speed_test" asks for a test as soon as the server list is available.
        runSpeedTest=getIntent().getBooleanExtra("run_speed_test",false);
        // Must run before initServerList, which uses peerList and loadingLayout.
        bindViews();
        initServerList();
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onResume read the new extra rather than the one the activity
        // was created with.
        setIntent(intent);
        App.connectOnStart=false;
        runSpeedTest=getIntent().getBooleanExtra("run_speed_test",false);
    }

    @Override
    public void onResume() {
        super.onResume();
        runSpeedTest=getIntent().getBooleanExtra("run_speed_test",false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pings already submitted still run to their end.
        pingExecutor.shutdown();
    }

    /**
     * Function:读缓存的节点数据
     */
    public final void loadCachedServers() {
        // Runs on a TaskRunner worker so the cache read and JSON parsing stay off the UI thread;
        // adapter and view updates are posted back through runOnUiThread.
        Runnable readCacheTask = new Runnable() {
            @Override
            public void run() {
                String serverJson=PeersInfoStore.getCachedServerJson(ChooseActivity.this);
                // "NULL", in any case, marks that no JSON is cached; that branch shows the loading
                // view and requests the list from the network.
                if(!"NULL".equalsIgnoreCase(serverJson)){
                    try {
                        com.alibaba.fastjson.JSONObject jsonResult = JSON.parseObject(serverJson);
                        int state = jsonResult.getIntValue("state");
                        // Only a payload whose state is 200 replaces the list; any other state or
                        // a parse failure leaves serverList unchanged, yet the adapter is still
                        // refreshed and the loading view hidden.
                        if (state == 200) {
                            try {
                                List<ServerInfo> peersInfoList = JSON.parseArray(jsonResult.getString("intel"), ServerInfo.class);
                                serverList = peersInfoList;
                                // A separate list holding the same ServerInfo objects; pingNode
                                // writes delays into it by index.
                                AdSwitch.allServers = new ArrayList<>(peersInfoList);
                                // startTest goes through startSpeedTest(true), which shows the
                                // refresh dialog when connected.
                                if(ChooseActivity.this.runSpeedTest){
                                    speedTestLayout.setVisibility(View.VISIBLE);
                                    startTest(ChooseActivity.this,true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached whether parsing succeeded or not.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.updateData(serverList);
                            adapter.notifyDataSetChanged();
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.VISIBLE);
                            fetchServerList(true);
                        }
                    });
                }
            }
        };
        TaskRunner.getInstance(ChooseActivity.this).execute(readCacheTask);
    }

    private void onBackClick(View v) {
        finish();
    }
    public static void onLoadingClick(View v) {

    }
    private void onSortClick(View v) {
        // Ignored while a test runs, because the completion step replaces both lists.
        if(testRunning) {
            return;
        }
        // With a finished test's sorted list and the default mode showing, the display switches to
        // the sorted list. The next branch switches back to the unsorted copy. When neither
        // applies, sortByDelay either sorts or, with no sorted list yet, starts a test.
        if(AdSwitch.sortedServers!=null&&!AdSwitch.sortedServers.isEmpty()&&sortMode==SortMode.DEFAULT){
            if(adapter!=null) {

                serverList=AdSwitch.sortedServers;
                sortMode=SortMode.SORTED;
                adapter.updateData(serverList);
                adapter.notifyDataSetChanged();
            }
        }else{
            if(AdSwitch.unsortedServers!=null&&!AdSwitch.unsortedServers.isEmpty()&&sortMode==SortMode.SORTED){
                if(adapter!=null) {
                    sortMode=SortMode.DEFAULT;
                    this.serverList=AdSwitch.unsortedServers;
                    adapter.updateData(serverList);
                    adapter.notifyDataSetChanged();
                }
            }else{
                sortByDelay();
            }
        }

    }

    private void onSpeedClick(View v) {
        startSpeedTest(true);
    }
    private void onStopClick(View v) {
        // Stop hides the panel and sets pingStopped, which both ping loops check after each
        // submission.
        speedTestLayout.setVisibility(View.GONE);
        pingStopped=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //停掉核心的
            if(pingTask!=null){
                // Cancelling completes pingTask at once, so its whenComplete step starts on a pool
                // thread even while pingAll may still be looping. Setting pingStopped is what ends
                // that loop, but pings already submitted keep running.
                pingTask.cancel(false);
                pingTask=null;
            }
        }
    }

    /**
     * Runs on a pool thread via CompletableFuture.runAsync and submits one ping per server.
     * Passing i makes each result land on the same element of AdSwitch.allServers.
     */
    private void pingAll(){
        if (AdSwitch.allServers != null && !AdSwitch.allServers.isEmpty()) {
            for (int i = 0; i < AdSwitch.allServers.size(); i++) {
                String ipAddress = AdSwitch.allServers.get(i).getNodeIp();
                pingNode(ipAddress, i, 0, 0);
                if (pingStopped) {
                    break;
                }
            }
        }

    }

    /**
     * Function:初始化控件及相关数据
     */
    public final void initServerList() {
        // The adapter is created over the current, possibly empty, list; every later path swaps
        // its data through updateData followed by notifyDataSetChanged.
        adapter = new ServerListAdapter(this, serverList);
        peerList.setAdapter(adapter);
        // No list in memory: load it asynchronously from the cache or the network.
        if(AdSwitch.allServers==null||AdSwitch.allServers.isEmpty()){
                loadCachedServers();
        }else{
            serverList=new ArrayList<>(AdSwitch.allServers);
            // Prefers the list that matches sortMode. When that list does not exist yet because no
            // test has finished, a silent test starts; it does nothing while connected.
            if (AdSwitch.unsortedServers!=null&&!AdSwitch.unsortedServers.isEmpty()&&sortMode==SortMode.DEFAULT) {
                serverList=AdSwitch.unsortedServers;
            }else{
                if(AdSwitch.sortedServers!=null&&!AdSwitch.sortedServers.isEmpty()&&sortMode==SortMode.SORTED){
                    serverList=AdSwitch.sortedServers;
                }else{
                    startSpeedTest(false);
                }
            }
            adapter.updateData(serverList);
            adapter.notifyDataSetChanged();
            loadingLayout.setVisibility(View.GONE);
            // The delay gives the list a moment on screen before the interactive test begins
            // through message 0x113.
            if(runSpeedTest){
                handler.sendEmptyMessageDelayed(0x113,1000);
            }
        }
    }

    public final void bindViews(){
        backButton=findViewById(R.id.iv_back);
        peerList=findViewById(R.id.el_peers);
        speedButton=findViewById(R.id.iv_choose_speed);
        sortButton=findViewById(R.id.iv_choose_sort);
        speedTestLayout=findViewById(R.id.cl_speed_test);
        stopButton=findViewById(R.id.iv_test_stop);
        loadingLayout=findViewById(R.id.fl_loading);
        new PopupWindow(this);
        backButton.setOnClickListener(this::onBackClick);
        loadingLayout.setOnClickListener(v -> onLoadingClick(v));
        sortButton.setOnClickListener(this::onSortClick);
        // Tapping a child selects the server of its group.
        peerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                //点了具体的节点
                saveSelectedNode(groupPosition, childPosition);
                return true;
            }
        });
        peerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false on an empty list leaves the click to the default group handling.
                if(serverList==null||serverList.isEmpty()){
                    return false;
                }
                // A group tap selects that group's server, the same as tapping its first child.
                saveSelectedNode(groupPosition, 0);
                return true;
            }
        });
        speedButton.setOnClickListener(this::onSpeedClick);
        stopButton.setOnClickListener(this::onStopClick);


    }


    /**
     * 40 fixed threads and a bounded queue of 128. With more than 168 pings pending at once,
     * submit throws RejectedExecutionException under the default policy, and the exception leaves
     * pingAll. Threads are named DownloadTask#1, DownloadTask#2 and so on.
     */
    public final ExecutorService createPingExecutor() {
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "DownloadTask#" + threadNumber.getAndIncrement());
            }
        };

        BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>(128);
        return new ThreadPoolExecutor(40, 40, 0, TimeUnit.SECONDS, sPoolWorkQueue, threadFactory);
    }
    /**
     * Function:展示断开再连接的确定框
     */
    public final void showRefreshDialog() {
        b dialog = per.goweii.anylayer.a.dialog(this)
                .contentView(R.layout.layout_dialog_refresh_vpn);
        dialog.N(true);
        dialog.O(true);
        dialog.M(R.color.dialog_background);
        dialog.p(new c.g() {
            @Override
            public void a(c layer) {
                //出去
                dialog.g();
            }
        });
        // The OK callback sends the "home_fragment_broadcast_stop" broadcast, shows the test panel
        // and posts 0x113 after 1500 ms, which calls startSpeedTest(true) again.
        dialog.q(new c.h() {
            @Override
            public void a(c layer, View v) {
                //出去
                dialog.g();
                Intent intent = new Intent("home_fragment_broadcast_stop");
                ChooseActivity.this.sendBroadcast(intent);
                speedTestLayout.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(0x113,1500);
            }
        }, R.id.tv_ok);
        // The cancel callback only hides the test panel, so no test is run.
        dialog.q(new c.h() {
            @Override
            public void a(c layer, View v) {
                //出去
                dialog.g();
                speedTestLayout.setVisibility(View.GONE);
            }
        }, R.id.tv_cancel);
        dialog.B();
    }

    /**
     * Function:排序
     */
    public final void sortByDelay() {
        // Does nothing while a test runs.
        if(testRunning) {
            return;
        }
        // No sorted list means no test has finished yet, so one is started instead of sorting.
        if(AdSwitch.sortedServers==null||AdSwitch.sortedServers.isEmpty()){
            speedTestLayout.setVisibility(View.VISIBLE);
            startSpeedTest(true);
        }else{
            // Sorts AdSwitch.sortedServers in place by ascending delay, so failed nodes (10000) go
            // last. For example, delays 80, 10000 and 35 become 35, 80, 10000.
            Collections.sort(AdSwitch.sortedServers, new Comparator<ServerInfo>() {
                @Override
                public int compare(ServerInfo o1, ServerInfo o2) {
                    int delayDiff = o1.getDelay() - o2.getDelay();
                    if(delayDiff==0){
                        return o1.getDelay()-o2.getDelay();
                    }else{
                        return delayDiff;
                    }
                }
            });
        }
        // Hidden in both branches.
        loadingLayout.setVisibility(View.GONE);
    }
    /**
     * Queues one ping of ipAddress and stores the average round-trip time, in whole milliseconds,
     * as the delay of AdSwitch.allServers element number.
     */
    public final void pingNode(String ipAddress,int number,int downloadSpeed,int uploadSpeed){
                // 创建任务
        Runnable pingTask = new Runnable() {
            @Override
            public void run() {
                Process process = null;
                try {
                    // -c 4 sends four probes 0.2 s apart, and -W 1 waits at most one second for
                    // each reply.
                    process = Runtime.getRuntime().exec("ping -c 4 -i 0.2 -W 1  " + ipAddress);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    String delayLine = new String();
                    String delayStr;
                    int indexLeft;
                    // Stays 10000 when no summary line appears, which is the value used for a
                    // failed ping.
                    int avgDelay=10000;
                    while ((line = reader.readLine()) != null) {
                        // For a summary such as "rtt min/avg/max/mdev = 12.345/23.456/34.567/1.234
                        // ms", the search from index 20 finds the slash after the min value, and
                        // the text up to the next "." is "23", so avgDelay becomes 23.
                        if (line.contains("avg")) {
                            indexLeft = line.indexOf("/", 20);
                            delayLine = line.substring(indexLeft + 1, line.indexOf(".", indexLeft));
                            avgDelay=Integer.parseInt(delayLine);
                        }
                    }
                    // A failed ping overwrites only a delay that is already 10000 or 10001; a real
                    // earlier measurement, say 45, is kept.
                    if(avgDelay==10000){
                        if(AdSwitch.allServers.get(number).getDelay()==10001||AdSwitch.allServers.get(number).getDelay()==10000){
                            AdSwitch.allServers.get(number).setDelay(avgDelay);
                        }
                    }else{
                        AdSwitch.allServers.get(number).setDelay(avgDelay);
                    }
                    System.out.println("延迟:"+ipAddress+"------"+avgDelay+"--"+AdSwitch.allServers.get(number).getNodeNames().getEn());
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("延迟:"+ipAddress+"------超时"+e.toString());
                    if(AdSwitch.allServers.size()>number)
                        AdSwitch.allServers.get(number).setDelay(10000);
                } finally {
                    // Also closes the process's streams.
                    if (process != null) process.destroy();
                }
            }
        };
        // Collected so the completion step can wait for every ping, not just for the submitting
        // loop.
        pingFutures.add(pingExecutor.submit(pingTask));
    }
    public final void fetchServerList(boolean refresh){
        // The query carries ApiConfig.APP_ID and the device id.
        String url = ApiConfig.BASE_URL +"/central/dotcloud/application/edition1.0/points/getListing" + "?mobilephoneNum=" + ApiConfig.APP_ID+"&facilityNo="+ DeviceInfo.getDeviceId(ChooseActivity.this);

        ApiRequest stringRequest = new ApiRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            com.alibaba.fastjson.JSONObject jsonResult = JSON.parseObject(response);
                            int state = jsonResult.getIntValue("state");
                            // On state 200 the raw response is cached first, so loadCachedServers
                            // finds it next time, and allServers gets a separate list of the same
                            // ServerInfo objects.
                            if (state == 200) {
                                try {
                                    PeersInfoStore.saveServerJson(ChooseActivity.this,response);
                                    List<ServerInfo> peersInfoList = JSON.parseArray(jsonResult.getString("intel"), ServerInfo.class);
                                    serverList = peersInfoList;
                                    AdSwitch.allServers = new ArrayList<>(peersInfoList);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Errors are not handled here; the finished listener below still runs and refreshes
            // the adapter with whatever serverList holds.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return DeviceInfo.getHeaders();
            }
        };
        RequestManager.getInstance(ChooseActivity.this).add(stringRequest);
        // The queue reports every finished request to its listeners, so ServerListRequestListener
        // compares against stringRequest and reacts only to this one.
        RequestManager.getInstance(ChooseActivity.this).getRequestQueue().addRequestFinishedListener(new ServerListRequestListener(this,stringRequest,refresh));
    }
    public final void startSpeedTest(boolean interactive){
        // Cleared before the running check, so each start resets an earlier Stop.
        pingStopped=false;
        if (testRunning) {
            return;
        }

        // No test runs while connected. interactive asks the user to disconnect, while a silent call
        // (false) just returns.
        if(App.vpnState==AdSwitch.ConnectionState.CONNECTED){
            if(interactive){
                showRefreshDialog();
            }
            return;
        }else{
            if(interactive){
                speedTestLayout.setVisibility(View.VISIBLE);
            }
        }
        // Only reached when the VPN is not connected.
        runPingTests();
    }
    public final void runPingTests() {
        // Set before any ping is queued, so sort taps and further tests are refused until the
        // completion step clears it.
        testRunning = true;
        handler.sendEmptyMessageDelayed(0x112,10000);
        // CompletableFuture needs API 24. Older devices run the same loop through
        // TaskRunner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // Kept in a field so Stop can cancel it.
            pingTask =CompletableFuture.runAsync(() -> pingAll());
            // Async, so the wait below never runs on the thread that completes or cancels pingTask.
            pingTask.whenCompleteAsync(new java.util.function.BiConsumer<Void, Throwable>() {
                @Override
                public void accept(Void result, Throwable throwable) {
                    // 等待所有任务完成
                    //保证runAsync的任务执行完了，但其中的子任务可能没有执行完
                    boolean allDone = false;
                    // Polls pingFutures until every future reports done; pings still queued in the
                    // executor keep this loop waiting even after Stop.
                    while (!allDone) {
                        allDone = true;
                        for (Future future : pingFutures) {
                            if (!future.isDone()) {
                                allDone = false;
                                break;
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both copies hold the same ServerInfo objects as allServers, now
                            // carrying the new delays.
                            AdSwitch.unsortedServers=new ArrayList<>(AdSwitch.allServers);
                            AdSwitch.sortedServers=new ArrayList<>(AdSwitch.allServers);
                            // Must come before sortServers; with testRunning still true,
                            // sortByDelay would return without sorting.
                            ChooseActivity.setTestRunning(false);
                            ChooseActivity.sortServers(ChooseActivity.this);
                            // Shows the list that matches the current sortMode and hides the test
                            // panel either way.
                            if(getSortMode()==SortMode.SORTED){
                                setNeedsRefresh(ChooseActivity.this, false);
                                serverList=AdSwitch.sortedServers;
                                if(adapter!=null) {
                                    adapter.updateData(AdSwitch.sortedServers);
                                    adapter.notifyDataSetChanged();
                                }
                                setListSorted(ChooseActivity.this, true);
                            }else{
                                serverList=AdSwitch.unsortedServers;
                                if(adapter!=null) {
                                    adapter.updateData(AdSwitch.unsortedServers);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            speedTestLayout.setVisibility(View.GONE);

                        }
                    });

                }
            });
        }else{
            // Same loop and completion step as above, run on a TaskRunner worker, so Stop can only
            // end it through pingStopped.
            Runnable pingLoopTask = new Runnable() {
                @Override
                public void run() {
                    if (AdSwitch.allServers != null && !AdSwitch.allServers.isEmpty()) {
                        for (int i = 0; i < AdSwitch.allServers.size(); i++) {
                            String ipAddress = AdSwitch.allServers.get(i).getNodeIp();
                            pingNodeAt(ChooseActivity.this,ipAddress, i, 0, 0);
                            if (isPingStopped()) {
                                break;
                            }
                        }
                        // Cleared here before the wait, and again in the UI step below.
                        ChooseActivity.setTestRunning(false);
                        //保证所有任务完成
                        // The wait runs on this worker, not on the UI thread.
                        boolean allDone = false;
                        while (!allDone) {
                            allDone = true;
                            for (Future future : pingFutures) {
                                if (!future.isDone()) {
                                    allDone = false;
                                    break;
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AdSwitch.unsortedServers=new ArrayList<>(AdSwitch.allServers);
                                AdSwitch.sortedServers=new ArrayList<>(AdSwitch.allServers);
                                ChooseActivity.setTestRunning(false);
                                ChooseActivity.sortServers(ChooseActivity.this);
                                if(getSortMode() == SortMode.SORTED){
                                    setNeedsRefresh(ChooseActivity.this, false);
                                    serverList=AdSwitch.sortedServers;
                                    if(adapter!=null) {
                                        adapter.updateData(AdSwitch.sortedServers);
                                        adapter.notifyDataSetChanged();
                                    }
                                    setListSorted(ChooseActivity.this, true);
                                }else{
                                    serverList=AdSwitch.unsortedServers;
                                    if(adapter!=null) {
                                        adapter.updateData(AdSwitch.unsortedServers);
                                        adapter.notifyDataSetChanged();
                                    }

                                }
                                speedTestLayout.setVisibility(View.GONE);

                            }
                        });

                    } else {
                        // Empty list: nothing to ping, so only the flag is reset and the panel is
                        // left as it is.
                        ChooseActivity.setTestRunning(false);
                    }
                }
            };
            TaskRunner.getInstance(ChooseActivity.this).execute(pingLoopTask);
        }
    }
    @Override
    public void finish() {
        super.finish();
        // A second call still reaches super.finish but posts nothing.
        if(finished){
            return;
        }
        finished=true;
        // Subscribers learn through connectionChanged whether a server was picked.
        EventBus.getDefault().post(new MessageEvent(connectionChanged, ChooseActivity.class));
    }
    public final void saveSelectedNode(int groupPosition, int childPosition) {
        if (serverList!=null&&!serverList.isEmpty()) {
            try {
                MMKV.mmkvWithID("connection_data");
                MMKV connectionKV;
                // While connected, the choice goes to "connection_data_cache" instead of
                // "connection_data", so the store holding the current connection's node is left as
                // it is.
                if (App.vpnState == AdSwitch.ConnectionState.CONNECTED) {
                    connectionKV = MMKV.mmkvWithID("connection_data_cache");

                } else {
                    connectionKV = MMKV.mmkvWithID("connection_data");
                }

                // The entry is chosen by groupPosition alone; childPosition is not read.
                connectionKV.encode("id", serverList.get(groupPosition).getId());//连接的节点ID
                connectionKV.encode("nodeName", serverList.get(groupPosition).getNodeNames().getEn());
                connectionKV.encode("nodeIcon", serverList.get(groupPosition).getEnSimpleName());
                connectionKV.encode("nodeIp", serverList.get(groupPosition).getNodeIp());
                connectionKV.encode("nodeIsVIP", serverList.get(groupPosition).getIsVip());
                // Stored as the delay divided by three with integer division, as text: 90 becomes
                // "30" and 10000 becomes "3333".
                connectionKV.encode("nodeDelay", (serverList.get(groupPosition).getDelay()/3) + "");
                serverList.get(groupPosition).getNodeIp();
                saveOk=true;
            } catch (Exception e) {
                // Any exception, including an out-of-range groupPosition, leaves saveOk false and
                // shows the error toast instead of finishing.
                saveOk=false;
            }

            if (saveOk) {

                adapter.updateData(serverList);
                adapter.notifyDataSetChanged();
                connectionChanged =true;
                finish();
            } else {
                // 保存失败的处理
                Toast.makeText(App.appContext, getString(R.string.string_choose_error), Toast.LENGTH_LONG).show();
            }
        } else {
            // Empty list: there is nothing to select, so only the loading view is hidden.
            loadingLayout.setVisibility(View.GONE);

        }

    }

    /**
     * ServerListRefreshTask reaches the adapter, the list and the loading view through these
     * static accessors.
     */
    public static List getServerList(ChooseActivity chooseActivity) {
        return chooseActivity.serverList;
    }
    public static List setServerList(ChooseActivity chooseActivity,List list) {
        chooseActivity.serverList=list;
        return chooseActivity.serverList;
    }

    public static ServerListAdapter getAdapter(ChooseActivity chooseActivity) {
        return chooseActivity.adapter;
    }

    public static void sortServers(ChooseActivity chooseActivity) {
        chooseActivity.sortByDelay();
    }

    public static boolean isPingStopped() {
        return pingStopped;
    }

    public static SortMode getSortMode() {
        return sortMode;
    }

    public static boolean setNeedsRefresh(ChooseActivity chooseActivity,boolean needsRefresh) {
        chooseActivity.needsRefresh=needsRefresh;
        return chooseActivity.needsRefresh;
    }

    public static List getPingFutures(ChooseActivity chooseActivity) {
        return chooseActivity.pingFutures;
    }

    public static boolean setListSorted(ChooseActivity chooseActivity,boolean sorted) {
        chooseActivity.listSorted = sorted;
        return chooseActivity.listSorted;
    }

    /**
     * Called from both completion steps on their own threads; the field is volatile, so other
     * threads see the new value.
     */
    public static boolean setTestRunning(boolean running) {
        testRunning=running;
        return testRunning;
    }

    /**
     * pingNode does not read downloadSpeed and uploadSpeed.
     */
    public static void pingNodeAt(ChooseActivity chooseActivity,String ipAddress,int number,int downloadSpeed,int uploadSpeed){
        chooseActivity.pingNode(ipAddress,number,downloadSpeed,uploadSpeed);
    }

    public static FrameLayout getLoadingLayout(ChooseActivity chooseActivity) {
        return chooseActivity.loadingLayout;
    }
    public static boolean isRunSpeedTest(ChooseActivity chooseActivity) {
        return chooseActivity.runSpeedTest;
    }
    public static ConstraintLayout getSpeedTestLayout(ChooseActivity chooseActivity) {
        return chooseActivity.speedTestLayout;
    }
    public static void startTest(ChooseActivity chooseActivity,boolean interactive) {
        chooseActivity.startSpeedTest(interactive);
    }
    public static void fetchServers(ChooseActivity chooseActivity,boolean refresh) {
        chooseActivity.fetchServerList(refresh);
    }
    public static void selectNode(ChooseActivity chooseActivity, int groupPosition, int childPosition){
        chooseActivity.saveSelectedNode(groupPosition, childPosition);
    }
}
