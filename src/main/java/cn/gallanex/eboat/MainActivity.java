/*
 * Runs AppUpdates.check with false when the activity is created, and with true when the options
 * menu item is selected.
 */
package cn.gallanex.eboat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public final class MainActivity extends Activity{
    @Override protected void onCreate(Bundle state){super.onCreate(state);AppUpdates.check(this,false);}
    @Override public boolean onCreateOptionsMenu(Menu menu){menu.add("检查更新");return true;}
    /**
     * Any item triggers the check, since only one is added.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item){AppUpdates.check(this,true);return true;}
}
