package com.pellevik.android.superchat.comment;

/**
 * meta_data of a comment as the comments service returns it. A plain comment has no product_id;
 * a super chat has the product id, its coins, its colours (strings for Color.parseColor, such as
 * "#D3322B"), its ticker length in seconds and expired_time, the epoch second at which it leaves
 * the super-chat bar.
 */
public class MetaData4Comment {
    private String product_id;
    private String order_no;
    private int coins;
    private long expired_time;
    private int ticker_seconds;
    private String content_bg_color;
    private String header_bg_color;
    private String header_text_color;
    private String text_color;
    private String name_text_color;

    public String getProduct_id() {
        return product_id;
    }

    public int getCoins() {
        return coins;
    }

    /**
     * Seconds since the epoch.
     */
    public long getExpired_time() {
        return expired_time;
    }

    public int getTicker_seconds() {
        return ticker_seconds;
    }

    public String getContent_bg_color() {
        return content_bg_color;
    }

    public String getHeader_bg_color() {
        return header_bg_color;
    }

    public String getHeader_text_color() {
        return header_text_color;
    }

    public String getText_color() {
        return text_color;
    }

    public String getName_text_color() {
        return name_text_color;
    }
}
