/*
 * Holds a booth number; for booth "A12", toString gives "{ boothNo: A12 }".
 */
package com.dorterix.reactPackage.otherSupport;

public class Vender {
    String boothNo;

    public Vender(String aBoothNo) {
        boothNo = aBoothNo;
    }

    @Override
    public String toString() {
        return "{ boothNo: " + boothNo + " }";
    }

    public String getBoothNo() {
        return boothNo;
    }
}
