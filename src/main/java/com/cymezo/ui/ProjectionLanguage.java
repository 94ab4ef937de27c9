/*
 * The language of the projection screens. The texts are written in Chinese; when English is
 * chosen, text() gives the English for the texts it knows and the Chinese for the rest. The
 * choice is kept in the app's preferences and switched from the brand header.
 */
package com.cymezo.ui;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide language state: load sets the choice from preferences, choose changes and saves it,
 * and text reads it on each call.
 */
public final class ProjectionLanguage {
    private static final String PREFERENCES = "projection";
    private static final String KEY = "english";
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> ENGLISH = new HashMap<>();
    /**
     * Volatile so that a choice made on one thread is seen by text() on any other.
     */
    private static volatile boolean english;

    static {
        // Chinese texts and their English alternate; a key must match the Chinese passed to text()
        // exactly, and a repeated key would keep its later English.
        String[] pairs = {
            "眼镜屏幕", "Glasses screen",
            "结束投屏", "End projection",
            "眼镜投屏", "Glasses projection",
            "安卓平板", "Android tablet",
            "用接着眼镜的安卓手机扫描平板投屏码。", "Scan the tablet's code with the Android phone the glasses are on.",
            "两台设备需连接同一 Wi-Fi。", "Both devices must be on the same Wi-Fi.",
            "显示投屏码", "Show projection code",
            "其他连接方式", "Other ways to connect",
            "平板扫描手机码", "Scan the phone's code",
            "导入二维码截图", "Import a QR screenshot",
            "备用地址", "Fallback address",
            "复制诊断信息", "Copy diagnostics",
            "隐私与免责", "Privacy and disclaimer",
            "首次连接眼镜帮助", "First connection help",
            "首次连接眼镜", "First connection",
            "好", "OK",
            "关闭", "Close",
            "取消", "Cancel",
            "保存", "Save",
            "用手机扫平板", "Scan the tablet with the phone",
            "刷新投屏码", "Refresh code",
            "正在生成投屏码…", "Creating the code…",
            "等待手机扫码 · 投屏码 2 分钟有效", "Waiting for the phone · valid for 2 minutes",
            "投屏码已过期，请刷新。", "The code has expired. Refresh it.",
            "暂时无法显示投屏码。请检查 Wi-Fi 后刷新。", "Cannot show the code. Check Wi-Fi and refresh.",
            "备用连接地址", "Fallback address",
            "备用 IPv4 地址，可留空", "Fallback IPv4 address (optional)",
            "正在接收眼镜画面…", "Receiving the glasses' screen…",
            "眼镜画面已暂停", "The glasses' screen is paused",
            "重新打开画面", "Open the screen again",
            "声音关", "Sound off",
            "声音开", "Sound on",
            "截图", "Screenshot",
            "录制", "Record",
            "停止录制", "Stop recording",
            "正在保存…", "Saving…",
            "视角", "View",
            "全屏", "Full screen",
            "退出全屏", "Exit full screen",
            "投屏视角", "Projection view",
            "屏幕", "Screen",
            "沉浸", "Immersive",
            "第三人称", "Third person",
            "诊断信息已复制", "Diagnostics copied",
            "眼镜实时画面", "Live glasses screen",
        };
        // Steps by two, taking each even entry as a key and the next one as its value.
        for (int i = 0; i < pairs.length; i += 2) ENGLISH.put(pairs[i], pairs[i + 1]);
    }

    private ProjectionLanguage() {
    }

    public static String text(String chinese) {
        // Null is returned as null, and in Chinese mode every text comes back unchanged.
        if (!english || chinese == null) return chinese;
        String translated = ENGLISH.get(chinese);
        // A text with no entry falls back to the Chinese itself.
        return translated == null ? chinese : translated;
    }

    static void load(Context context) {
        // Without a saved choice, the screens start in Chinese.
        english = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    static boolean english() {
        return english;
    }

    static void choose(Context context, boolean value) {
        english = value;
        // The in-memory choice takes effect at once; apply writes the preference in the
        // background.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY, value).apply();
    }
}
