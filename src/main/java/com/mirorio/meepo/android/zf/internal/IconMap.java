/*
 * Maps lower-case icon names to drawable resource ids and falls back to the generic page icon for
 * unknown names. The constructor creates the map and fills it through initIconMap, so a new
 * instance can be used for lookups right away. getIconResourceByName lower-cases its argument with
 * Locale.US before the lookup, which is why every key must be lower-case; an upper-case key could
 * never match.
 */
package com.mirorio.meepo.android.zf.internal;

import com.mirorio.meepo.android.zf.R;

import java.util.HashMap;
import java.util.Locale;

class IconMap {

    public HashMap<String, Integer> iconMap;

    public IconMap() {
        iconMap = new HashMap<String, Integer>();
        initIconMap();
    }

    public int getIconResourceByName(String name) {
        // Locale.US gives the same result on every device locale, avoiding cases such as the
        // Turkish dotless i. A null name throws NullPointerException here. For example,
        // "Page_White_Zip" becomes "page_white_zip" and returns R.drawable.page_white_zip.
        name = name.toLowerCase(Locale.US);
        Integer iconRes = iconMap.get(name);

        // Unknown names such as "pdf" fall back to R.drawable.page_white, the same id that the
        // "page_white" key maps to.
        if (iconRes == null) {
            return R.drawable.page_white;
        }

        return iconRes;
    }

    /**
     * Note: List must contain names in lower-case.
     */
    public void initIconMap() {

        // Calling initIconMap again re-puts these same pairs, overwriting each key with an
        // identical id, so the lookups do not change.
        iconMap.put("excel", R.drawable.excel);
        iconMap.put("folder_back", R.drawable.folder_back);
        iconMap.put("folder_group", R.drawable.folder_group);
        iconMap.put("folder_normal", R.drawable.folder_normal);
        iconMap.put("folder_personal", R.drawable.folder_personal);
        iconMap.put("illustrator", R.drawable.illustrator);
        iconMap.put("page_white_music", R.drawable.page_white_music);
        iconMap.put("page_white", R.drawable.page_white);
        iconMap.put("page_white_acrobat", R.drawable.page_white_acrobat);
        iconMap.put("page_white_c", R.drawable.page_white_c);
        iconMap.put("page_white_cheader", R.drawable.page_white_cheader);
        iconMap.put("page_white_cplusplus", R.drawable.page_white_cplusplus);
        iconMap.put("page_white_csharp", R.drawable.page_white_csharp);
        iconMap.put("page_white_excel", R.drawable.page_white_excel);
        iconMap.put("page_white_exe", R.drawable.page_white_exe);
        iconMap.put("page_white_html", R.drawable.page_white_html);
        iconMap.put("page_white_java", R.drawable.page_white_java);
        iconMap.put("page_white_javascript", R.drawable.page_white_javascript);
        iconMap.put("page_white_php", R.drawable.page_white_php);
        iconMap.put("page_white_picture", R.drawable.page_white_picture);
        iconMap.put("page_white_powerpoint", R.drawable.page_white_powerpoint);
        iconMap.put("page_white_python", R.drawable.page_white_python);
        iconMap.put("page_white_ruby", R.drawable.page_white_ruby);
        iconMap.put("page_white_text", R.drawable.page_white_text);
        iconMap.put("page_white_word", R.drawable.page_white_word);
        iconMap.put("page_white_xml", R.drawable.page_white_xml);
        iconMap.put("page_white_zip", R.drawable.page_white_zip);
        iconMap.put("photoshop", R.drawable.photoshop);
        iconMap.put("powerpoint", R.drawable.powerpoint);
        iconMap.put("video", R.drawable.video);
        iconMap.put("word", R.drawable.word);

    }
}
