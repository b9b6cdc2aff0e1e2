package app.core;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.text.TextHelper;

import com.example.oldmanphone.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 价格计算页：由两个输入值计算第三个值
 */
public class CalculatorFragment extends Fragment {

    public ArrayList<KeyItem> items = new ArrayList<KeyItem>();// 存放网格数据

    public static class ViewHolder {
        public TextView label;
        public ImageView icon;
    }

    public CalculatorFragment.GridAdapter adapter;
    public GridView gridView;
    public String mode = "";
    public TextView firstInput, secondInput, resultView;
    public int activeInput = -1; // 当前活动输入框：0 为第一个，1 为第二个，-1 为无
    public String currentInput = "";
    public String[] headers = new String[]{"单价", "重/数量", "总价"};

    public Handler handler = null;

    public static String normalizeInput(CalculatorFragment fragment, String input) {
        // 如果以小数点开头，补 0
        if (input.substring(0, 1).equals(".")) {
            return TextHelper.concatTwo("0",input);
        }
        // 如果以 0 开头且后面不是小数点，且长度大于1，则去掉开头的0
        if (input.substring(0, 1).equals("0") && input.length() > 1 && !input.substring(1, 2).equals(".")) {
            return input.substring(1,input.length());
        }
        return input;
    }

    /**
     * 刷新计算结果的方法
     */
    public static void updateResult(CalculatorFragment fragment) {
        fragment.resultView.setText("");
        if (!fragment.firstInput.getText().toString().isEmpty() && !fragment.secondInput.getText().toString().isEmpty()) {
            float num1 = Float.parseFloat(fragment.firstInput.getText().toString());
            float num2 = Float.parseFloat(fragment.secondInput.getText().toString());
            Double ans;// 先用double来进行计算
            if (fragment.gridView.getTag().toString().equals("0"))
                ans = num2 * 1.0 * num1;
            else {// 除数为0时不显示结果
                if (num2 == 0)
                    return;
                ans = num1 * 1.0 / num2;
            }
            ans = new BigDecimal(ans).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue(); // 精确到两位小数
            String ans2Text = new DecimalFormat("#,##0.00").format(ans);// 格式化
            fragment.resultView.setText(TextHelper.newBuilderWithText(ans2Text).append(fragment.gridView.getTag().toString().equals("2") ? "" : "元").toString());
            fragment.resultView.setTextSize(ans2Text.length() > 10 ? 30 : 38);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_itemframe, container, false);
        gridView = view.findViewById(R.id.gridView1);
        TextView itemTitle1 = view.findViewById(R.id.textView1);
        TextView itemTitle2 = view.findViewById(R.id.textView2);
        TextView itemTitle3 = view.findViewById(R.id.textView3);
        if (mode.equals("money")) {
            itemTitle1.setText(headers[0]);
            itemTitle2.setText(headers[1]);
            itemTitle3.setText(headers[2] + "=");
            gridView.setTag("0");
        } else if (mode.equals("price")) {
            itemTitle1.setText(headers[2]);
            itemTitle2.setText(headers[1]);
            itemTitle3.setText(headers[0] + "=");
            gridView.setTag("1");
        } else if (mode.equals("number")) {
            itemTitle1.setText(headers[2]);
            itemTitle2.setText(headers[0]);
            itemTitle3.setText(headers[1] + "=");
            gridView.setTag("2");
        }
        // 初始化变量
        firstInput = view.findViewById(R.id.editText1);
        secondInput = view.findViewById(R.id.editText2);
        resultView = view.findViewById(R.id.editText3);
        firstInput.setText("");
        secondInput.setText("");
        resultView.setText("");
        firstInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstInput.setBackgroundResource(R.drawable.line);
                secondInput.setBackgroundResource(R.drawable.line_botton);
                activeInput = 0;
            }
        });
        secondInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstInput.setBackgroundResource(R.drawable.line_botton);
                secondInput.setBackgroundResource(R.drawable.line);
                activeInput = 1;
            }
        });

        gridView.setSelector(new ColorDrawable(0));
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (items.get(position).type == 2) {
                    switch (activeInput) {
                        case 0:
                            firstInput.setText("");
                            resultView.setText("");
                            firstInput.setBackgroundResource(R.drawable.line);
                            break;
                        case 1:
                            secondInput.setText("");
                            resultView.setText("");
                            secondInput.setBackgroundResource(R.drawable.line);
                            break;
                    }
                }
                return false;
            }
        });
// 点击事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
//---------------------------------------------------数字
                if (items.get(position).type == 1) {
                    if (activeInput == -1){
                        activeInput = 0;
                        firstInput.setBackgroundResource(R.drawable.line);
                    }
                    switch (activeInput) {
                        case 0: {
                            currentInput = firstInput.getText().toString();
                            if (items.get(position).text.equals(".") && currentInput.indexOf(".") >= 0)
                                return;// 不允许输入两个小数点
                            if (currentInput.length() >= 7) { //字符串达到7位就显示红色边框
                                firstInput.setBackgroundResource(R.drawable.line_red);
                                handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.removeCallbacks(this);
                                        if (activeInput == 0)
                                            firstInput.setBackgroundResource(R.drawable.line);
                                    }
                                }, 500);
                                return;
                            }
                            currentInput += items.get(position).text;
                            currentInput = normalizeInput(CalculatorFragment.this, currentInput);
                            firstInput.setText(currentInput);
                            break;
                        }
                        case 1: {
                            currentInput = secondInput.getText().toString();
                            if (items.get(position).text.equals(".") && currentInput.indexOf(".") >= 0)
                                return;// 不允许输入两个小数点
                            if (currentInput.length() >= 7) { //字符串达到7位就显示红色边框
                                secondInput.setBackgroundResource(R.drawable.line_red);
                                handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.removeCallbacks(this);
                                        if (activeInput == 1)
                                            secondInput.setBackgroundResource(R.drawable.line);
                                    }
                                }, 500);
                                return;
                            }
                            currentInput += items.get(position).text;
                            currentInput = normalizeInput(CalculatorFragment.this, currentInput);
                            secondInput.setText(currentInput);
                            break;
                        }
                        default:
                            return;
                    }
                    if (!items.get(position).text.equals("."))   // 不是点的话就刷新结果
                        updateResult(CalculatorFragment.this);

                    // 保存当前位置为选中状态
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).selected = 0;  // 其他项都是未选择状态
                    }
                    items.get(position).selected = 1;    // 只有当前项是选择状态
                    adapter.notifyDataSetChanged();  // 通知视图更新
                } else if (items.get(position).type == 2) {
                    //----------------------------------------------删除键
                    switch (activeInput) {
                        case 0: {
                            currentInput = firstInput.getText().toString();
                            if (currentInput.length() == 0)
                                return;
                            if (currentInput.length() == 1)
                                firstInput.setText("");
                            else {
                                currentInput = currentInput.substring(0, currentInput.length() - 1);
                                firstInput.setText(currentInput);
                            }
                            break;
                        }
                        case 1: {
                            currentInput = secondInput.getText().toString();
                            if (currentInput.length() == 0)
                                return;
                            if (currentInput.length() == 1)
                                secondInput.setText("");
                            else {
                                currentInput = currentInput.substring(0, currentInput.length() - 1);
                                secondInput.setText(currentInput);
                            }
                            break;
                        }
                        default:
                            return;
                    }
                    updateResult(CalculatorFragment.this);
                }
            }
        });
        // 初始化网格数据：设置当前项，加入列表并取得下一项
        KeyItem item = new KeyItem();
        items.clear();
        item.type = 1;
        item.text = "1";

        item = TextHelper.addAndCreate(items, item,this);
        item.type = 1;
        item.text = "2";

        item = TextHelper.addAndCreate(items, item,this);
        item.type = 1;
        item.text = "3";

        item = TextHelper.addAndCreate(items, item,this);
        item.type = 1;
        item.text = "4";

        item = TextHelper.addAndCreate(items, item,this);
        item.type = 1;// 类型1是可输入字符
        item.text = "5";

        item = TextHelper.addAndCreate(items, item,this);
        item.type = 1;
        item.text = "6";

        item = TextHelper.addAndCreate(items, item,this);
        item.type = 1;
        item.text = "7";

        item = TextHelper.addAndCreate(items, item,this);
        item.type = 1;
        item.text = "8";

        item = TextHelper.addAndCreate(items, item,this);
        item.type = 1;
        item.text = "9";

        item = TextHelper.addAndCreate(items, item,this);
        item.type = 1;
        item.text = "0";

        item = TextHelper.addAndCreate(items, item,this);
        item.type = 1;
        item.text = ".";

        item = TextHelper.addAndCreate(items, item,this);
        item.type = 2;// 类型2是删除键
        item.text = "clear";

        items.add(item);// 最后补充进去

        adapter = new CalculatorFragment.GridAdapter();// 数据准备就绪，创建适配器
        gridView.setAdapter(adapter);// 使用适配器

        // 返回视图
        return view;
    }

    public class GridAdapter extends BaseAdapter {
        public LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 获取每一个Item布局
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 1 获取一个视图对象
            View view = null;
            CalculatorFragment.ViewHolder holder;
            // 没有的话，制作一个并绑定上
            if (convertView == null) {
                // 2 如果没有复用的该 View，就创建一个
                holder = new CalculatorFragment.ViewHolder();// 准备一个holder用于存储该Item的多个组件
                view = inflater.inflate(R.layout.activity_number_item, null);// 根据Item的布局创建一个View对象
                holder.label = view.findViewById(R.id.button1);// 从Item的布局资源中找到两个控件
                holder.icon = view.findViewById(R.id.imageView1);
                view.setTag(holder);// 把holder绑定到view上
            } else {
                // 3 如果有复用的view,那么取出它的缓存,将需要用到的控件取出来
                view = convertView;
                holder = (CalculatorFragment.ViewHolder) view.getTag();// 从holder中取出所有实例
            }
// 4 根据不同类型，初始化不同的数据
            if (items.get(position).type == 1) {
                holder.label.setText(items.get(position).text);// 文字
                holder.icon.setVisibility(View.GONE);// 显示/隐藏
                holder.label.setVisibility(View.VISIBLE);
                // 当条目为选中状态的时候，字体为深红色
                holder.label.setTextColor(getResources().getColor(items.get(position).selected == 0 ? R.color.black : R.color.darkred));
            } else if (items.get(position).type == 2) {
                holder.icon.setVisibility(View.VISIBLE);// 显示/隐藏
                holder.label.setVisibility(View.GONE);
            }
            return view;
        }
    }

    // 计算器网格中的按键
    public class KeyItem {
        public String text;
        public int type = 1;// 1是输入键，2是删除键
        public int selected = 0;//0: 未点击; 1:点击
    }
}
