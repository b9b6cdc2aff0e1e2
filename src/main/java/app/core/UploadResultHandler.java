package app.core;

import com.example.oldmanphone.Inquiry;
import com.example.oldmanphone.R;

import java.util.ArrayList;

/**
 * 留言提交结果：成功后提示并关闭留言页（请求码 1），失败则提示原因
 */
public class UploadResultHandler implements UploadTask.UploadCallback {
    public final Inquiry activity;

    public UploadResultHandler(Inquiry inquiry) {
        this.activity = inquiry;
    }

    @Override
    public void onResult(ArrayList<String[]> rows, String response) {
        if (rows.size() > 0 && rows.get(0)[0].equals("Y")) {
            PhoneHelper.startMessageBox(activity, activity.getString(R.string.MessageTitle),
                    "留言已提交，谢谢！", "", "", 1, "", 1);
        } else {
            showError(rows.size() > 0 ? rows.get(0)[0] : activity.getString(R.string.connectionErr));
        }
    }

    @Override
    public void onFailure(String error) {
        showError(activity.getString(R.string.connectionErr));
    }

    // 提示错误，可重新提交
    public final void showError(String text) {
        activity.findViewById(R.id.submitbtn).setEnabled(true);
        PhoneHelper.startMessageBox(activity, activity.getString(R.string.MessageTitle), text, "", "", 1, "", 0);
    }

}
