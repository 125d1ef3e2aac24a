/*
 * Collects a feedback type, a text body and an optional image, posts them as JSON through Volley,
 * and closes the screen once the post succeeds. onCreate inflates the layout, bindViews looks up
 * the views, and bindListeners wires the clicks and text watching. The type menu fills typeInput,
 * and a picker result fills encodedImage and the preview. Both text fields drive the submit
 * button's look. A submit click checks the trimmed fields and hands them to submitFeedback, which
 * builds the payload, queues the request and waits for the queue's finished callback. canSubmit is
 * shared state: a submit clears it, onSubmitError or the finished listener sets it again, and the
 * finished listener reads it to tell failure from success.
 */
package com.pelronix.ravo.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.pelronix.ravo.App;
import com.pelronix.ravo.app.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.AdPolicy;
import unnamed.ApiConfig;
import unnamed.DeviceInfo;
import unnamed.JsonPostRequest;
import unnamed.RequestManager;

/**
 * Feedback form with a type picker, free-text content and an optional picked image that is sent
 * Base64-encoded. The field canSubmit is true when no submission is in flight.
 */
public class FeedBackActivity extends BaseActivity implements TextWatcher {
    /**
     * Passed to startActivityForResult in openImagePicker; onActivityResult handles only results
     * that carry the same code.
     */
    private static final int REQUEST_CODE_PICK = 257;
    public ImageView backButton;
    public LinearLayout typeSelector;
    public TextView typeOption1;
    public TextView typeOption2;
    public TextView typeOption3;
    public TextView typeOption4;
    public TextView typeOption5;
    public TextView typeOption6;
    public EditText typeInput;
    public LinearLayout typeMenu;
    public EditText contentInput;
    public ImageView imagePreview;
    public ImageView removeImageButton;
    public Button submitButton;
    public FrameLayout loadingOverlay;
    /**
     * Null while no image is picked. It is set in onActivityResult and cleared by
     * clearSelectedImage, and it is sent as picData only when non-null.
     */
    public String encodedImage;
    public boolean canSubmit = true;

    /**
     * Volley success listener with an empty body. The success toast and finish happen in the
     * finished listener in submitFeedback, which still sees canSubmit as false after a success.
     */
    public static void onSubmitSuccess(JSONObject response) {
    }

    private void onImageClick(View view) {
        openImagePicker();
    }

    /**
     * Volley error listener. Setting canSubmit back to true allows another submit and also marks
     * the attempt as failed for the finished listener, which Volley calls after it delivers this
     * error.
     */
    private void onSubmitError(VolleyError error) {
        canSubmit = true;
    }

    private void onTypeSelectorClick(View view) {
        // INVISIBLE counts as hidden too, so a menu in either state opens on the next tap, and a
        // visible one closes to GONE.
        boolean isMenuHidden = typeMenu.getVisibility() == View.GONE || typeMenu.getVisibility() == View.INVISIBLE;
        if (isMenuHidden) {
            typeMenu.setVisibility(View.VISIBLE);
        } else {
            typeMenu.setVisibility(View.GONE);
        }
    }

    private void clearSelectedImage(View view) {
        // The preview and encodedImage are cleared together, so the next submit carries no
        // picData. The remove button stays hidden until another pick.
        imagePreview.setImageURI(Uri.EMPTY);
        encodedImage = null;
        removeImageButton.setVisibility(View.GONE);
    }

    private void onSubmitClick(View view) {
        // Ignores repeat taps while a post is in flight. canSubmit is cleared before the check and
        // restored on the empty-field path, so a rejected attempt does not lock the form.
        if (!canSubmit) {
            return;
        }
        canSubmit = false;
        String content = contentInput.getText().toString().trim();
        String type = typeInput.getText().toString().trim();
        // Both fields are trimmed first, so a body made only of spaces trims to nothing. It counts
        // as empty and shows the failure toast without sending.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(type)) {
            Toast.makeText(App.appContext, getString(R.string.string_feedback_toast_failed), Toast.LENGTH_LONG).show();
            canSubmit = true;
        } else {
            submitFeedback(type, content);
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Each of the six option handlers writes its string into typeInput, then hides the menu.
     * setText fires afterTextChanged, so the submit button's look is refreshed too.
     */
    private void selectFeedbackType1(View view) {
        typeInput.setText(getString(R.string.string_feedback_type1));
        typeMenu.setVisibility(View.GONE);
    }

    private void selectFeedbackType2(View view) {
        typeInput.setText(getString(R.string.string_feedback_type2));
        typeMenu.setVisibility(View.GONE);
    }

    private void selectFeedbackType3(View view) {
        typeInput.setText(getString(R.string.string_feedback_type3));
        typeMenu.setVisibility(View.GONE);
    }

    private void selectFeedbackType4(View view) {
        typeInput.setText(getString(R.string.string_feedback_type4));
        typeMenu.setVisibility(View.GONE);
    }

    private void selectFeedbackType5(View view) {
        typeInput.setText(getString(R.string.string_feedback_type5));
        typeMenu.setVisibility(View.GONE);
    }

    private void selectFeedbackType6(View view) {
        typeInput.setText(getString(R.string.string_feedback_type6));
        typeMenu.setVisibility(View.GONE);
    }

    /**
     * Public, and it clears canSubmit itself, so a caller that skips onSubmitClick still gets the
     * in-flight guard. The loading overlay shown here stays up until the finished listener hides
     * it.
     */
    public final void submitFeedback(String type, String content) {
        canSubmit = false;
        loadingOverlay.setVisibility(View.VISIBLE);
        // A flat string-to-string map; JSONObject turns each entry into a top-level string field
        // of the request body.
        Map<String, String> payload = new HashMap<>();
        payload.put("appId", ApiConfig.APP_ID);
        payload.put("rubric", type);
        payload.put("userSubstance", content);
        payload.put("apparatusId", DeviceInfo.getDeviceId(this));
        // verName joins the app-name string resource with a fixed version suffix after a slash.
        payload.put("verName", getString(R.string.app_name_for_data) + "/1.1.2");
        // With no picked image, the picData key is left out entirely rather than sent empty.
        if (encodedImage != null) {
            payload.put("picData", encodedImage);
        }
        JSONObject requestBody = new JSONObject(payload);
        
        // Posts to BASE_URL plus the feedback path. The anonymous subclass overrides getHeaders,
        // so each request carries the headers from DeviceInfo.
        JsonPostRequest request = new JsonPostRequest(Request.Method.POST, 
                ApiConfig.BASE_URL + "/app/v2/feedback/add", requestBody,
                response -> onSubmitSuccess(response),
                this::onSubmitError) {
            @Override
            public Map<String, String> getHeaders() {
                return DeviceInfo.getHeaders();
            }
        };
        
        // The arguments are a 30000 ms timeout, 0 retries and a 1.0 backoff multiplier. That makes
        // a single attempt that fails after 30 seconds; with no retry, the multiplier is never
        // applied.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        
        RequestManager.getInstance(this).add(request);
        // The queue is shared, and this listener is told of every request that finishes on it. The
        // identity check below limits the reset, toast and finish to this request only. A failed
        // post has already set canSubmit in onSubmitError: the form then stays open for another try.
        RequestManager.getInstance(this).getRequestQueue().addRequestFinishedListener(
                new RequestQueue.RequestFinishedListener<JSONObject>() {
                    @Override
                    public void onRequestFinished(Request<JSONObject> finishedRequest) {
                        if (request == finishedRequest) {
                            // Removed once the queue has told all its listeners: removing it while
                            // the queue walks them would throw.
                            new Handler(Looper.getMainLooper()).post(() -> RequestManager.getInstance(App.appContext)
                                    .getRequestQueue().removeRequestFinishedListener(this));
                            // Worked trace: after a success, canSubmit is still false from the
                            // submit, so failed is false and the screen toasts and closes. After
                            // an error, onSubmitError has set it to true, so failed is true and
                            // only the overlay is hidden.
                            boolean failed = FeedBackActivity.this.canSubmit;
                            // Reset in both cases, so the guard never stays closed once this
                            // request has ended.
                            FeedBackActivity.this.canSubmit = true;
                            FeedBackActivity.this.loadingOverlay.setVisibility(View.GONE);
                            if (failed) {
                                return;
                            }
                            Toast.makeText(App.appContext, getString(R.string.string_feedback_toast_success), Toast.LENGTH_LONG).show();
                            FeedBackActivity.this.finish();
                        }
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Both inputs share this watcher, so a change in either one re-checks both. Only the
     * background changes: gray while either trimmed field is empty, blue once both have text. The
     * button stays clickable, and onSubmitClick repeats the same check.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String content = contentInput.getText().toString().trim();
        String type = typeInput.getText().toString().trim();
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(type)) {
            submitButton.setBackgroundResource(R.drawable.button_submit_gray);
            submitButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            submitButton.setBackgroundResource(R.drawable.button_submit_blue);
            submitButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes and cancelled picks fall through untouched.
        if (requestCode == REQUEST_CODE_PICK && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            try {
                // The preview is set after the path lookup and encoding. If either throws, the
                // exception is only logged, and the preview and encodedImage keep the earlier pick.
                Uri imageUri = data.getData();
                String imagePath = AdPolicy.getImagePath(this, imageUri);
                encodedImage = AdPolicy.encodeBase64(imagePath);
                showSelectedImage(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews needs the inflated layout, and bindListeners needs the fields bindViews fills.
        // In any other order, the listener calls would hit null views.
        setContentView(R.layout.activity_feedback);
        bindViews();
        bindListeners();
    }

    public void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_PICK);
    }

    /**
     * Shows the picked URI directly in the preview and reveals the remove button. A null intent
     * leaves both unchanged.
     */
    public final void showSelectedImage(Intent data) {
        if (data == null) {
            return;
        }
        Uri imageUri = data.getData();
        imagePreview.setImageURI(imageUri);
        removeImageButton.setVisibility(View.VISIBLE);
    }

    public final void bindViews() {
        // Each ID must exist in activity_feedback. If one is missing, findViewById leaves its
        // field null, and bindListeners would then throw on it.
        backButton = findViewById(R.id.iv_back);
        submitButton = findViewById(R.id.iv_submit);
        loadingOverlay = findViewById(R.id.fl_loading);
        typeSelector = findViewById(R.id.ll_select);
        typeOption1 = findViewById(R.id.tv0);
        typeOption2 = findViewById(R.id.tv1);
        typeOption3 = findViewById(R.id.tv2);
        typeOption4 = findViewById(R.id.tv3);
        typeOption5 = findViewById(R.id.tv4);
        typeOption6 = findViewById(R.id.tv5);
        imagePreview = findViewById(R.id.iv_image);
        typeInput = findViewById(R.id.et_feedback_type);
        typeMenu = findViewById(R.id.ll_select_menu);
        contentInput = findViewById(R.id.et_feedback_content);
        removeImageButton = findViewById(R.id.iv_image_cancel);
    }

    public final void bindListeners() {
        // The activity itself is the TextWatcher for both inputs, so afterTextChanged runs for
        // edits in either one.
        typeInput.addTextChangedListener(this);
        contentInput.addTextChangedListener(this);
        backButton.setOnClickListener(view -> onBackClick(view));
        typeSelector.setOnClickListener(view -> onTypeSelectorClick(view));
        typeOption1.setOnClickListener(view -> selectFeedbackType1(view));
        typeOption2.setOnClickListener(view -> selectFeedbackType2(view));
        typeOption3.setOnClickListener(view -> selectFeedbackType3(view));
        typeOption4.setOnClickListener(view -> selectFeedbackType4(view));
        typeOption5.setOnClickListener(view -> selectFeedbackType5(view));
        typeOption6.setOnClickListener(view -> selectFeedbackType6(view));
        submitButton.setOnClickListener(view -> onSubmitClick(view));
        imagePreview.setOnClickListener(view -> onImageClick(view));
        removeImageButton.setOnClickListener(view -> clearSelectedImage(view));
    }
}
