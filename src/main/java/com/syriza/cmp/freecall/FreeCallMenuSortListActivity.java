/*
 * Lets the user reorder four tabs and stores the order in "prefmenuorder" as comma-separated keys.
 * onCreate turns the saved keys into string resource ids, or uses a default order when nothing is
 * saved, and shows menuIds through a ReorderableListAdapter. Saving converts menuIds back to keys
 * with menuIdToKey in their current list order. The key-to-id mapping in onCreate and menuIdToKey
 * must agree for the stored order to survive a save and reload.
 */
package com.syriza.cmp.freecall;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.push2.PushPreferences;

import com.syriza.cmp.library.ReorderableListAdapter;

import java.util.ArrayList;

public class FreeCallMenuSortListActivity extends ListActivity {

    // 菜单项的字符串资源ID列表
    public ArrayList<Integer> menuIds;

    // 将菜单ID转换为对应的键值
    public final String menuIdToKey(Integer menuId) {
        // An id outside the four known ones maps to an empty key.
        switch (menuId) {
            case R.string.menu_addressbook:
                return "contacts";
            case R.string.menu_addressbook_call_history:
                return "history";
            case R.string.menu_chat:
                return "chat";
            case R.string.menu_dialer:
                return "dialer";
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result stays RESULT_CANCELED unless a save succeeds.
        setResult(RESULT_CANCELED);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_customsortlist);

        // 获取保存在preferences中的菜单顺序
        String menuOrder = new PushPreferences(this).preferences.getString("prefmenuorder", "");
        menuIds = new ArrayList<Integer>();

        if (menuOrder != null && menuOrder.length() != 0) {
            // 解析保存的菜单顺序
            String[] sortedKeys = menuOrder.split(",");
            for (String sortedKey : sortedKeys) {
                int resId = 0;
                if ("history".equals(sortedKey))
                    resId = R.string.menu_addressbook_call_history;
                else if ("contacts".equals(sortedKey))
                    resId = R.string.menu_addressbook;
                else if ("dialer".equals(sortedKey))
                    resId = R.string.menu_dialer;
                else if ("chat".equals(sortedKey))
                    resId = R.string.menu_chat;

                if (resId > 0)
                    menuIds.add(resId);
            }
        } else {
            // 默认添加菜单项
            menuIds.add(R.string.menu_addressbook);
            menuIds.add(R.string.menu_dialer);
            menuIds.add(R.string.menu_addressbook_call_history);
            menuIds.add(R.string.menu_chat);
        }

        // 设置ListView的适配器
        setListAdapter(new ReorderableListAdapter<Integer>(this, menuIds) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView t = (TextView) v.findViewById(R.id.text);
                // The Integer unboxes to a string resource id, so setText shows that string.
                t.setText(menuIds.get(position));
                int resId = 0;
                switch (menuIds.get(position)) {
                    case R.string.menu_addressbook_call_history:
                        resId = R.drawable.img_call_blue;
                        break;
                    case R.string.menu_addressbook:
                        resId = R.drawable.img_book_blue;
                        break;
                    case R.string.menu_dialer:
                        resId = R.drawable.img_call_blue;
                        break;
                    case R.string.menu_chat:
                        resId = R.drawable.img_chat_blue;
                        break;
                }
                // An id not listed in the switch leaves resId 0, which shows no icon.
                t.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                t.setCompoundDrawablePadding(v.getPaddingLeft());
                return v;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { // 如果点击了返回按钮
            onBackPressed(); // 执行返回操作
            return true;
        } else if (item.getItemId() == R.id.action_save) {
            if (menuIds != null && menuIds.size() > 0) { // 如果菜单项的ID列表不为空且有元素
                // For example, the default order saves "contacts,dialer,history,chat".
                String sortedKey = menuIdToKey(menuIds.get(0)); // 将第一个菜单项的ID转换为键值
                for (int i = 1; i < menuIds.size(); ++i) { // 遍历菜单ID列表
                    sortedKey += "," + menuIdToKey(menuIds.get(i)); // 将每个菜单ID对应的键值拼接成字符串
                }
                // commit writes synchronously before the result and toast are set.
                SharedPreferences.Editor editor = new PushPreferences(this).preferences.edit();
                editor.putString("prefmenuorder", sortedKey); // 保存菜单项排序后的键值到本地存储
                editor.commit();
                setResult(RESULT_OK); // 设置Activity的结果码为RESULT_OK，表示操作成功
                Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show(); // 在屏幕上显示保存成功的Toast消息
            }
            return true;
        }

        // Returning false leaves unmatched menu items to other handlers.
        return false; // 如果没有处理该菜单项，返回false
    }
}
