/*
 * Holds one barcode read as three strings (type, data and length) plus the time the object was
 * built, so a caller can compare two reads and measure the time between them. The constructor
 * stamps the current time, which makes compareTimestamp give the gap between constructions rather
 * than between device scans. getBarcodeType turns the type letter into a numeric code string, or
 * "-1" when the letter is not in its table.
 */
package jp.co.galmemex.biz.util.rfid.tec.model;

import java.util.HashMap;

/**
 * バーコードスキャン結果を格納するCLASS
 */
public class TecBarcodeResult
{
    private String type = "";
    private String barcode = "";
    private String length = "";
    /**
     * Stays -1 when the constructor gets a null map; otherwise it holds the construction time in
     * milliseconds.
     */
    long timeStamp = -1L;

    public TecBarcodeResult(HashMap<String, String> result)
    {
        // With a null map every field keeps its default: empty strings and a timestamp of -1.
        if(result == null)
            return;

        // String.valueOf on a missing key gives the text "null", so none of the fields is null
        // after this point.
        this.type = String.valueOf(result.get("Type"));
        this.barcode = String.valueOf(result.get("Barcode"));
        this.length = String.valueOf(result.get("Length"));
        this.timeStamp = System.currentTimeMillis();
    }

    /**
     * バーコード情報の比較を行う
     * @param other
     * @return true - 同じ false - 違う
     */
    public boolean compareBarcodeInfo(TecBarcodeResult other)
    {
        if(other == null)
            return false;

        // Timestamps are ignored here; two reads match only when type, data and length are all
        // equal.
        return this.type.equals(other.type) &&
               this.barcode.equals(other.barcode) &&
               this.length.equals(other.length);
    }

    /**
     * スキャン時刻の差(ms)を返す
     *
     * 1. バーコードデータ無し場合、タイムスタンプ差 = 現在時刻
     * 2. それ以外の場合、タイムスタンプ差 = 現在時刻 – 前回スキャン時刻
     */
    public long compareTimestamp(TecBarcodeResult oldBarcodePack)
    {
        // The caller must pass a non-null earlier read; TecBarcodeManager calls this only after
        // compareBarcodeInfo has returned true, and that needs a non-null argument.
        if(barcode == null)
            return timeStamp;
        else
            return this.timeStamp - oldBarcodePack.timeStamp;
    }

    /**
     * Barcodeのタイプを返す
     * @return "-1" - 無効値
     */
    public String getBarcodeType()
    {
        // The table is rebuilt on every call, and its keys are case-sensitive, so "u" and "U" give
        // different codes.
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("B", "1");
        map.put("A", "2");
        map.put("D", "3");
        map.put("C", "4");
        map.put("O", "8");
        map.put("N" ,"9");
        map.put("T", "11");
        map.put("U", "12");
        map.put("V", "13");
        map.put("R", "14");
        map.put("u", "17");
        map.put("y", "18");
        map.put("m", "21");
        map.put("v", "24");
        map.put("r", "25");
        map.put("t", "26");

        // Any type outside the table, including the text "null" from a missing key, falls through
        // to "-1".
        String result = "-1";

        if (map.containsKey(type))
        {
            result = map.get(type);
        }
        return result;
    }

    /**
     * Barcodeの生データを取得
     * @return Barcode data
     */
    public String getBarcodeData()
    {
        return this.barcode;
    }

    /**
     * Barcodeの長さを取得
     * @return Barcode length
     */
    public String getBarcodeLength()
    {
        return this.length;
    }
}
