/*
 * Pairs a numeric code with a charset name so either can be looked up from the other by a linear
 * scan over the constants.
 */
package com.cyvolio.frame.netty.common;

/**
 * 编码集合
 */
public enum EncodeSet {

    UTF_8(0, "UTF-8"),
    GBK(1, "GBK"),
    GB2312(2, "GB2312"),
    ISO8859_1(3, "ISO8859-1");

    private final int encode;
    private final String value;

    /**
     * 根据编码取得编码值
     */
    public static String encodeOf(int encode){
        EncodeSet[] values = EncodeSet.values();
        for(EncodeSet es : values){
            if(es.getEncode() == encode){
                return es.getValue();
            }
        }
        // No constant has this code, e.g. 7, so callers get null.
        return null;
    }

    /**
     * 根据编码值取得编码
     */
    public static int encodeIndex(String encode){
        EncodeSet[] values = EncodeSet.values();
        for(EncodeSet es : values){
            // Case is ignored, so "utf-8" yields 0; a null argument never matches and ends at -1.
            if(es.getValue().equalsIgnoreCase(encode)){
                return es.getEncode();
            }
        }
        return -1;
    }

    EncodeSet(int encode, String value) {
        this.encode = encode;
        this.value = value;
    }

    public int getEncode() {
        return encode;
    }
    public String getValue() {
        return value;
    }
}
