/*
 * Describes a server node parsed by fastjson. The annotated fields take their values from JSON
 * keys whose names differ from the Java field names, while delay, selected and agreement have no
 * annotation and use their own names with set defaults. The node's names come in a nested
 * NodeNamesBean of nine string fields. ChildrenNodeBean repeats the same fields with its own
 * NodeNamesBeanX type and adds wgLink, but its accessors use a lowercase letter after get and set.
 * toString prints every field.
 */
package com.pelronix.ravo.dao;

import com.alibaba.fastjson.annotation.JSONField;

public class ServerInfo {

    /**
     * Input is matched by the key named in each annotation rather than by the field name; when a
     * key is absent, the field keeps its initialiser, such as the empty string here.
     */
    @JSONField(name = "id")
    private String id = "";
    @JSONField(name = "enReadyDefinition")
    private String enSimpleName = "";
    @JSONField(name = "nodeNumer")
    private String nodeIp = "";
    /**
     * An int read from the key trueVip that defaults to 0 when the key is absent; the class
     * attaches no meaning to other values.
     */
    @JSONField(name = "trueVip")
    private int isVip = 0;
    /**
     * Unlike the string fields, nodeNames has no initialiser and stays null if its key is missing,
     * so callers of getNodeNames must handle null.
     */
    @JSONField(name = "appellationNames")
    private NodeNamesBean nodeNames;
    /**
     * These three carry no annotation and so bind under their own names; delay starts at 10001,
     * selected at false and agreement at 0 until set.
     */
    private int delay = 10001;
    private boolean selected = false;
    private int agreement = 0;

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getAgreement() {
        return agreement;
    }

    public void setAgreement(int agreement) {
        this.agreement = agreement;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEnSimpleName() {
        return enSimpleName;
    }

    public void setEnSimpleName(String enSimpleName) {
        this.enSimpleName = enSimpleName;
    }

    public String getNodeIp() {
        return nodeIp;
    }

    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public NodeNamesBean getNodeNames() {
        return nodeNames;
    }

    public void setNodeNames(NodeNamesBean nodeNames) {
        this.nodeNames = nodeNames;
    }

    /**
     * Concatenates every field. nodeNames is appended through NodeNamesBean's toString, which is
     * not overridden, so it prints Object's class-name-and-hash form, or null when unset.
     */
    @Override
    public String toString() {
        return "ServerInfo{" +
                "id='" + id + '\'' +
                ", enSimpleName='" + enSimpleName + '\'' +
                ", nodeIp='" + nodeIp + '\'' +
                ", isVip=" + isVip +
                ", nodeNames=" + nodeNames +
                ", delay=" + delay +
                ", selected=" + selected +
                ", agreement=" + agreement +
                '}';
    }

    /**
     * Nine string fields, each starting as an empty string, with plain getters and setters;
     * callers pick which one to read.
     */
    public static class NodeNamesBean {
        private String pt = "";
        private String en = "";
        private String cn = "";
        private String fr = "";
        private String es = "";
        private String sa = "";
        private String in = "";
        private String id = "";
        private String ir = "";

        public String getPt() {
            return pt;
        }

        public void setPt(String pt) {
            this.pt = pt;
        }

        public String getEn() {
            return en;
        }

        public void setEn(String en) {
            this.en = en;
        }

        public String getCn() {
            return cn;
        }

        public void setCn(String cn) {
            this.cn = cn;
        }

        public String getFr() {
            return fr;
        }

        public void setFr(String fr) {
            this.fr = fr;
        }

        public String getEs() {
            return es;
        }

        public void setEs(String es) {
            this.es = es;
        }

        public String getSa() {
            return sa;
        }

        public void setSa(String sa) {
            this.sa = sa;
        }

        public String getIn() {
            return in;
        }

        public void setIn(String in) {
            this.in = in;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getIr() {
            return ir;
        }

        public void setIr(String ir) {
            this.ir = ir;
        }
    }

    /**
     * Uses the same JSON keys and defaults as ServerInfo, plus wgLink, which has no annotation and
     * starts empty.
     */
    public static class ChildrenNodeBean {

        @JSONField(name = "id")
        private String id = "";
        @JSONField(name = "enReadyDefinition")
        private String enSimpleName = "";
        @JSONField(name = "nodeNumer")
        private String nodeIp = "";
        @JSONField(name = "trueVip")
        private int isVip = 0;
        @JSONField(name = "appellationNames")
        private NodeNamesBeanX nodeNames;
        private int delay = 10001;
        private boolean selected = false;
        private int agreement = 0;
        private String wgLink = "";


        /**
         * Accessors here use lowercase after get and set, as in getdelay, and the boolean uses
         * getselected rather than isSelected, so code written against ServerInfo's names such as
         * getDelay will not compile against this class.
         */
        public int getdelay() {
            return delay;
        }

        public String getwgLink() {
            return wgLink;
        }

        public void setwgLink(String wgLink) {
            this.wgLink = wgLink;
        }

        public void setdelay(int delay) {
            this.delay = delay;
        }

        public boolean getselected() {
            return selected;
        }

        public void setselected(boolean selected) {
            this.selected = selected;
        }

        public int getagreement() {
            return agreement;
        }

        public void setagreement(int agreement) {
            this.agreement = agreement;
        }

        public String getid() {
            return id;
        }

        public void setid(String id) {
            this.id = id;
        }

        public String getenSimpleName() {
            return enSimpleName;
        }

        public void setenSimpleName(String enSimpleName) {
            this.enSimpleName = enSimpleName;
        }

        public String getnodeIp() {
            return nodeIp;
        }

        public void setnodeIp(String nodeIp) {
            this.nodeIp = nodeIp;
        }

        public int getisVip() {
            return isVip;
        }

        public void setisVip(int isVip) {
            this.isVip = isVip;
        }

        public NodeNamesBeanX getnodeNames() {
            return nodeNames;
        }

        public void setnodeNames(NodeNamesBeanX nodeNames) {
            this.nodeNames = nodeNames;
        }

        /**
         * Has the same nine empty-string fields as NodeNamesBean but is a separate type, so an
         * instance of one cannot be assigned to a variable of the other.
         */
        public static class NodeNamesBeanX {
            private String pt = "";
            private String en = "";
            private String cn = "";
            private String fr = "";
            private String es = "";
            private String sa = "";
            private String in = "";
            private String id = "";
            private String ir = "";

            public String getPt() {
                return pt;
            }

            public void setPt(String pt) {
                this.pt = pt;
            }

            public String getEn() {
                return en;
            }

            public void setEn(String en) {
                this.en = en;
            }

            public String getCn() {
                return cn;
            }

            public void setCn(String cn) {
                this.cn = cn;
            }

            public String getFr() {
                return fr;
            }

            public void setFr(String fr) {
                this.fr = fr;
            }

            public String getEs() {
                return es;
            }

            public void setEs(String es) {
                this.es = es;
            }

            public String getSa() {
                return sa;
            }

            public void setSa(String sa) {
                this.sa = sa;
            }

            public String getIn() {
                return in;
            }

            public void setIn(String in) {
                this.in = in;
            }

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getIr() {
                return ir;
            }

            public void setIr(String ir) {
                this.ir = ir;
            }
        }
    }
}
