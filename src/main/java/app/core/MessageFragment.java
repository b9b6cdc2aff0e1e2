package app.core;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.oldmanphone.R;

/**
 * 拨号窗：数字键盘、号码显示、删除键和拨号键
 */
public class MessageFragment extends Fragment {

    public static final String[] KEYS = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
    public TextView numberText;// 号码显示
    public GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_message, container, false);
        numberText = view.findViewById(R.id.textView1);
        gridView = view.findViewById(R.id.gridView1);
        gridView.setSelector(new ColorDrawable(0));
        // 按键沿用计算器的按键布局
        gridView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.activity_number_item, R.id.button1, KEYS));
        // 数字键：追加到号码
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                numberText.append(KEYS[position]);
            }
        });

        // 删除键：删掉最后一位，长按清空
        ImageButton deleteButton = view.findViewById(R.id.delbtn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberText.getText().toString();
                if (number.length() > 0)
                    numberText.setText(number.substring(0, number.length() - 1));
            }
        });
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numberText.setText("");
                return true;
            }
        });

        // 拨号键
        Button callButton = view.findViewById(R.id.callbtn);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberText.getText().toString();
                if (number.length() > 0)
                    PhoneHelper.dial(number);
            }
        });
        return view;
    }
}
