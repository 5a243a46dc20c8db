/*
 * Read-only banner entry with no setters or constructor, so both fields are filled only
 * reflectively from JSON.
 */
package cn.solreren.hidecall.models;

/** 拨号盘 Banner 的一张图：图片名与点击链接。 */
public class BannerItem {
    private String img;
    private String link;

    public String getImg() {
        return img;
    }

    public String getLink() {
        return link;
    }
}
