/*
 * Drives the floating button bar in Robolectric. Setup initialises the SDK, builds ButtonBarModel
 * from the service's button bar JSON and shows a ButtonBar for server S1 and role R1. It then
 * keeps the popup, its root icon and its menu row. Tests click menu children and read back the URL
 * the newest WebViewDialog loaded, the items of the newest alert list, the model's icon URLs and
 * the menu's visibility, so each depends on showBar having run first.
 */
package com.solnonia.myplaysdk.ui;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obbenex.warcraft.GameFixture;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.service.MyplayService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The floating button bar from the platform's button bar info. */
public class ButtonBarTest extends GameFixture {
    JSONObject info;
    PopupWindow window;
    View root;
    LinearLayout menu;

    @Before
    public void showBar() throws Exception {
        InitSdk();
        info = MyplayService.getInstance().getButtonbar();
        // The new model is not kept; the tests read the model afterwards through
        // ButtonBarModel.getInstance().
        new ButtonBarModel(info);
        window = new ButtonBar(game, "S1", "R1", LoginInfo.pref).show();
        // Polls until the popup reports it is showing before its content view is read.
        Await(() -> window.isShowing());
        LinearLayout content = (LinearLayout) window.getContentView();
        // The content is a LinearLayout whose child 0 is the root icon and child 1 the menu row;
        // the casts fail if that layout changes.
        root = content.getChildAt(0);
        menu = (LinearLayout) content.getChildAt(1);
    }

    /** The URL the latest dialog's web view loaded. */
    static String page() throws Exception {
        // The field is read by reflection; f.get throws IllegalArgumentException if the latest
        // dialog is not a WebViewDialog.
        Field f = WebViewDialog.class.getDeclaredField("webview");
        f.setAccessible(true);
        return shadowOf((WebView) f.get(ShadowDialog.getLatestDialog())).getLastLoadedUrl();
    }

    @Test
    public void buttonOpensItsPage() throws Exception {
        // Four children: three buttons and, at index 3, the close control that
        // rootIconTogglesTheMenuAndCloseDismisses clicks.
        assertEquals(4, menu.getChildCount());
        menu.getChildAt(0).performClick();
        // The pattern pins the path, the server and role given to the ButtonBar, and type FUDON
        // with SEQ B01 for the first button; the wildcards let gid and the other parameters take
        // any value.
        assertTrue(page().matches(platform.host() + "/myplay1/member/inGameLogin\\?gid=.*&server_id=S1&role_id=R1&.*&type=FUDON&SEQ=B01&.*"));
    }

    @Test
    public void buttonsInSeqOrderOpenPagesOrLevelTwoLists() throws Exception {
        // Index 2 opens SEQ B03 directly, while index 1 opens a list whose second item opens SEQ
        // B22.
        menu.getChildAt(2).performClick();
        assertTrue(page().contains("&type=FUDON&SEQ=B03&"));
        menu.getChildAt(1).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"官方論壇", "粉絲團"}, shadowOf(list).getItems());
        shadowOf(list).clickOnItem(1);
        assertTrue(page().contains("&type=FUDON&SEQ=B22&"));
    }

    @Test
    public void aClickIsStoredSoTheHintIconGoes() throws Exception {
        String hint = platform.host() + "/myplay1/icon/event_new.png";
        assertEquals(hint, ButtonBarModel.getInstance().getButtonModels().get(0).getIconUrl());
        menu.getChildAt(0).performClick();
        // After the click the _new suffix is gone. A fresh ButtonBarModel built from the same JSON
        // also lacks it, so the click is remembered beyond the model instance.
        assertEquals(hint.replace("_new", ""), ButtonBarModel.getInstance().getButtonModels().get(0).getIconUrl());
        assertEquals(hint.replace("_new", ""), new ButtonBarModel(info).getButtonModels().get(0).getIconUrl());
    }

    @Test
    public void rootIconTogglesTheMenuAndCloseDismisses() throws Exception {
        // The first click hides the menu with GONE and the second shows it again; index 3 then
        // dismisses the whole popup.
        root.performClick();
        assertEquals(View.GONE, menu.getVisibility());
        root.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(3).performClick();
        assertFalse(window.isShowing());
    }
}
