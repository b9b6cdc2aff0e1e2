package app.core;

import com.example.oldmanphone.R;

/**
 * 全局配置与运行状态
 */
public class AppConfig {

    /* 缓存目录 */
    public static String cachePath;
    /* 照片文件保存目录（联系人照片 号码.jpg） */
    public static String photoDir;
    /* 声音文件保存目录 */
    public static String voiceDir;
    /* 应用图标保存目录 */
    public static String appIconDir;
    /* 联系人文件保存目录 */
    public static String connactDir;
    /* 桌面背景图 screenimgae.jpg 与裁剪临时图 imagecuttmp.jpg 的目录 */
    public static String imageDir;

    /* 当前版本名 */
    public static String versionName = "";
    /* 服务器上的最新版本号、APK 路径、更新说明、是否有更新("Y") */
    public static String latestVersion = "";
    public static String apkPath = "";
    public static String uploadText = "";
    public static String uploadFlag = "";
    public static boolean uploadDone = false;
    /* 正在下载更新 */
    public static boolean downloading = false;
    /* 检查更新的任务在执行 */
    public static boolean taskRunning = false;

    /* 正在执行耗时操作，暂停按键 */
    public static boolean busy = false;
    public static boolean isProcessing = false;
    /* 设置已变更，返回桌面时刷新 */
    public static boolean settingChanged = false;
    /* 背景已变更，返回桌面时重新加载 */
    public static int backgroundPending = 0;
    /* 下次 onResume 不检查 */
    public static boolean skipResume = false;
    /* TTS 可用 */
    public static boolean ttsReady = false;
    /* 应用已回到前台 */
    public static boolean appInFront = false;
    /* 浮窗状态 */
    public static int overlayState = 0;
    /* 未读（未接来电）数、新短信数、新消息数、新系统消息标记 */
    public static int unreadCount = 0;
    public static int newSmsCount = 0;
    public static int newMessageCount = 0;
    public static int newMessageFlag = 0;
    /* 电话页模式 */
    public static int mode = 0;

    /**
     * 字号：设置项 24（默认 20）加偏移
     */
    public static int getTextSize(int offset) {
        String size = AppHelper.getSetupValue(24);
        if (size.equals("")) {
            size = "20";
        }
        return Integer.parseInt(size) + offset;
    }

    /**
     * 紧急电话号码
     */
    public static String[] emergencyNumbers() {
        return new String[]{"110", "119", "120", "122", "112"};
    }

    /**
     * 来电时不提示的号码（无号码来电）
     */
    public static String[] getBlockedNumbers() {
        return new String[]{""};
    }

    /* 格子颜色（设置项 14 的 1-6，与背景设置页的六个颜色按钮相同） */
    private static final int[] COLORS = {R.color.dodgerblue, R.color.limegreen, R.color.darkorange,
            R.color.darkorchid, R.color.crimson, R.color.darkcyan};

    /**
     * 桌面背景（背景模式 1、2）：设置项 14 所选的颜色，index 为其后第几个颜色
     */
    public static int backgroundRes(int index) {
        String color = AppHelper.getSetupValue(14);
        int selected = color.equals("") ? 0 : Integer.parseInt(color) - 1;
        return COLORS[(selected + index) % COLORS.length];
    }

    /**
     * 图标背景（背景模式 1、2）：从所选颜色起按列交替的颜色块
     */
    public static int getItemBackground(int columnIndex) {
        return backgroundRes(columnIndex);
    }
}
