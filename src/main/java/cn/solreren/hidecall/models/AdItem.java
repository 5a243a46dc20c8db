/*
 * Read-only content item with no setters or constructor, so its fields are filled only
 * reflectively, as ActivityNews does through GsonTools.
 */
package cn.solreren.hidecall.models;

/** 一条内容（公告、帮助、协议）。 */
public class AdItem {
    private String id;
    private String title;
    private String content;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
