/*
 * Lets the user choose which of five tabs opens as home. onCreate builds menuTitles and menuKeys
 * in the same order, reads the saved "prefmenuhome" key from PushPreferences and checks the
 * matching row in a single-choice list. Saving writes the checked row's key back. The two lists
 * must stay index-aligned, because the adapter shows a title while getView picks the icon from the
 * key at the same position.
 */
package com.syriza.cmp.freecall;

import app.ui.UserPreferences;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.push2.PushPreferences;

import java.util.ArrayList;

/**
 * UI class for editing home menu
 * 作用：用于编辑主页菜单的UI类
 */

public class FreeCallMenuHomeListActivity extends ListActivity {

    /**
     * Both lists are recreated in onCreate, which fills them in parallel so index i of each
     * describes the same menu item.
     */
    public ArrayList<String> menuTitles = new ArrayList<String>() /* 菜单标题列表 */;
    public ArrayList<String> menuKeys = new ArrayList<String>() /* 菜单键列表 */;
    public ListView listView /* 列表视图 */;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true); /* 显示返回按钮 */
        setContentView(R.layout.list_content);

        /* 获取偏好设置中的主页菜单设置 */
        String menuHome = new PushPreferences(this).preferences.getString("prefmenuhome", "");

        menuTitles = new ArrayList<>(); // 初始化菜单标题列表
        menuKeys = new ArrayList<>(); // 初始化菜单键列表

        menuTitles.add(getString(R.string.menu_addressbook)); // 添加地址簿菜单项
        menuKeys.add("contacts");
        menuTitles.add(getString(R.string.menu_chat)); // 添加聊天菜单项
        menuKeys.add("chat");
        menuTitles.add(getString(R.string.menu_dialer)); // 添加拨号菜单项
        menuKeys.add("dialer");
        menuTitles.add(getString(R.string.menu_call)); // 添加历史记录菜单项
        menuKeys.add("history");
        menuTitles.add(getString(R.string.menu_more)); // 添加更多菜单项
        menuKeys.add("more");

        /* 如果偏好设置中的主页菜单为空，默认为历史记录 */
        if (menuHome == null || menuHome.length() == 0) {
            menuHome = "history";
        }

        /* 查找主页菜单对应的选中索引 */
        int selectedIndex = -1; // 初始化选中索引为 -1
        for (int i = 0; i < menuKeys.size(); ++i) { // 遍历菜单键列表
            if (menuHome.equals(menuKeys.get(i))) { // 如果当前菜单键与保存的主页菜单匹配
                selectedIndex = i; // 设置选中索引为当前索引
                break; // 跳出循环
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_single_choice, android.R.id.text1, menuTitles) { // 创建单选列表适配器
            @Override
            public View getView(int position, View convertView, ViewGroup parent) { // 获取列表项视图
                TextView v = (TextView) super.getView(position, convertView, parent); // 获取默认列表项视图
                String key = menuKeys.get(position); // 获取当前菜单键
                // Icons are matched by key, and a key with no icon gives 0, which sets no
                // drawable.
                v.setCompoundDrawablesWithIntrinsicBounds("history".equals(key) ? R.drawable.img_call_blue // 根据菜单键设置左侧图标
                                : "contacts".equals(key) ? R.drawable.img_book_blue
                                : "dialer".equals(key) ? R.drawable.img_keypad_blue
                                : "chat".equals(key) ? R.drawable.img_chat_blue
                                : "more".equals(key) ? R.drawable.img_more_blue
                                : 0,
                        0, 0, 0);
                // The gap between icon and text equals the view's left padding.
                v.setCompoundDrawablePadding(v.getPaddingLeft()); // 设置图标与文字间距
                return v; // 返回设置好的列表项视图
            }
        };

        listView = getListView(); // 获取列表视图
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE); // 设置列表视图为单选模式
        listView.setAdapter(adapter); // 设置列表适配器
        /* 根据偏好设置中的主页菜单设置默认选择 */
        if (selectedIndex > -1) {
            listView.setItemChecked(selectedIndex, true); // 设置默认选中状态
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        // 膨胀菜单；如果存在，则将项目添加到操作栏。
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 如果点击的是返回按钮
        if (item.getItemId() == android.R.id.home) {
            onBackPressed(); // 点击返回按钮时执行返回操作
            return true;
        } else if (item.getItemId() == R.id.action_save) { // 如果点击的是保存按钮
            if (menuKeys != null && menuKeys.size() > 0) { // 如果菜单键列表不为空且大小大于0
                // getCheckedItemPosition returns -1 when nothing is checked, and then nothing is
                // saved.
                int selectedIndex = listView.getCheckedItemPosition(); // 获取选中的列表项索引
                if (selectedIndex > -1 && selectedIndex < menuKeys.size()) { // 如果选中项在范围内
                    UserPreferences preferences = new PushPreferences(this); // 获取偏好设置
                    String key = menuKeys.get(selectedIndex);
                    SharedPreferences.Editor editor = preferences.preferences.edit();
                    editor.putString("prefmenuhome", key); // 保存选中项对应的菜单键
                    // commit writes the preference synchronously before the toast appears.
                    editor.commit();
                    setResult(RESULT_OK); // 设置返回结果为成功
                    Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show(); // 显示保存成功的 Toast
                }
            }
            // The save item is reported as handled even when nothing was checked; the result code
            // is then left unchanged.
            return true;
        }

        // Returning false lets other handlers process items not matched here.
        return false;
    }
}
