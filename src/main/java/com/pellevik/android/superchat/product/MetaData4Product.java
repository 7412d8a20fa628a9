package com.pellevik.android.superchat.product;

/**
 * How a super chat bought with a business product looks: ticker length in seconds, the longest
 * message allowed, and the colours (strings for Color.parseColor, such as "#D3322B").
 */
public class MetaData4Product {
    private int ticker_seconds;
    private int max_msg_length;
    private String content_bg_color;
    private String header_bg_color;
    private String text_color;
    private String name_text_color;
    private String header_text_color;

    public int getTicker_seconds() {
        return ticker_seconds;
    }

    public int getMax_msg_length() {
        return max_msg_length;
    }

    public String getContent_bg_color() {
        return content_bg_color;
    }

    public String getHeader_bg_color() {
        return header_bg_color;
    }

    public String getText_color() {
        return text_color;
    }

    public String getName_text_color() {
        return name_text_color;
    }

    public String getHeader_text_color() {
        return header_text_color;
    }
}
