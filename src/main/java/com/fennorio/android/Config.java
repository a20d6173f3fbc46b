package com.fennorio.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed app settings: the driving-restriction call, the licence-plate prefix of each city and the
 * insurance companies offered for a quote.
 */
public class Config {

    /** Driving restriction of one plate; callers append ?c=cityId&p=plate&t=type. */
    public static String API_DISS = "http://api.service.example/v1/fun/diss";

    public static String[] INS_COMPANIES = {
            "中国人保", "中国平安", "太平洋保险", "中华联合", "阳光保险", "大地保险"
    };

    /** Licence-plate prefix (province character and city letter) by city id. */
    private static final Map<String, String> AREA_CODES = new HashMap<String, String>();

    static {
        AREA_CODES.put("4eb2cf1d03640bdb09167520", "鄂A"); // 武汉
        AREA_CODES.put("4eb2cf1d03640bdb09167531", "湘A"); // 长沙
        AREA_CODES.put("4eb2cf1d03640bdb09167542", "豫A"); // 郑州
    }

    /**
     * The licence-plate prefix of the city, e.g. "鄂A" for Wuhan, or "" for a city not listed.
     */
    public static String getAreaCode(String cityId) {
        String code = cityId == null ? null : AREA_CODES.get(cityId);
        return code == null ? "" : code;
    }
}
