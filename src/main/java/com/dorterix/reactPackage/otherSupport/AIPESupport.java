/*
 * Chooses a map language from the device locale and looks up buildings and floors by id.
 * customLanguage reduces the locale to "zh" or "en". getCustomMapLanguage turns that result into a
 * language-code prefix and picks the first language that matches. The two find methods scan their
 * lists in order and log each id they visit.
 */
package com.dorterix.reactPackage.otherSupport;

import android.util.Log;

import java.util.List;
import java.util.Locale;

import tw.melmemex.map.data.Building;
import tw.melmemex.map.data.Floor;
import tw.melmemex.map.data.Language;

public class AIPESupport {
    /**
     * Locale.toString joins its parts with underscores, so only locales whose string starts with
     * "zh_TW" give "zh"; every other locale, zh_CN included, gives "en".
     */
    public static String customLanguage() {
        Log.d("IPEE", "customLanguage check: " + Locale.getDefault().toString().startsWith("zh_TW"));
        if (Locale.getDefault().toString().startsWith("zh_TW")) {
            return "zh";
        } else {
            return "en";
        }
    }

    public static Language getCustomMapLanguage(List<Language> languages) {
        String target;

        if (customLanguage().equals("zh")) {
            target = "zh-TW";
        } else {
            target = "en";
        }

        // The index starts at 0, so when no code starts with the target the first language is
        // returned; an empty list makes get(0) throw.
        int customIndex = 0;
        for (int i = 0; i < languages.size(); i++) {
            Language language = languages.get(i);
            // This is a prefix match, so "en" also accepts codes such as "en-US", and the first
            // match in list order wins.
            if (language.getLanguageCode().startsWith(target)) {
                customIndex = i;
                break;
            }
        }

        return languages.get(customIndex);
    }

    public static Building findBuilding(List<Building> allBuildings, String buildingId) {
        // Stays null when no id equals buildingId, and that null is returned; if ids repeat, the
        // first match is returned.
        Building building = null;
        for (Building each: allBuildings) {
            Log.d("IPEE", "findBuilding each: " + each.getBuildingId());
            if (each.getBuildingId().equals(buildingId)) {
                building = each;
                break;
            }
        }

        return building;
    }

    public static Floor findFloor(List<Floor> allFloors, String floorId) {
        Floor floor = null;
        for (Floor each: allFloors) {
            Log.d("IPEE", "findFloor each: " + each.getFloorId());
            if (each.getFloorId().equals(floorId)) {
                floor = each;
                break;
            }
        }

        return floor;
    }
}
