/*
 * Opens ProductList the way the game does: Sdk.showProductList records an intent, and the test
 * builds the activity from it. It then waits for the list adapter and measures and lays out the
 * list so its rows exist as children. Rows are read through their title, description and icon
 * views, and their buy buttons are clicked. PaymentTest's choose, alert and page helpers check the
 * chooser, alert or payment page that follows. open takes whether the logged-in account is bound.
 */
package com.solnonia.myplaysdk.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbenex.warcraft.GameFixture;
import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.app.Sdk;
import com.solnonia.myplaysdk.business.LoginInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static com.solnonia.myplaysdk.app.PaymentTest.alert;
import static com.solnonia.myplaysdk.app.PaymentTest.choose;
import static com.solnonia.myplaysdk.app.PaymentTest.login;
import static com.solnonia.myplaysdk.app.PaymentTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sdk.showProductList opens ProductList, whose rows' buy buttons start the payment. */
public class ProductListTest extends GameFixture {
    ListView list;

    void open(boolean bound) throws Exception {
        InitSdk();
        login(platform, bound);
        Sdk.getInstance().showProductList("s1", "r1");
        Intent started = shadowOf(game).getNextStartedActivity();
        list = Robolectric.buildActivity(ProductList.class, started).setup().get().getListView();
        assertTrue(Await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        }));
        // Without a measure and layout pass the ListView creates no child views, so getChildAt
        // would return null; the 2000-pixel height lays out the six rows asserted below.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
    }

    void buy(int row) {
        list.getChildAt(row).findViewById(R.id.product_buyButton).performClick();
    }

    @Test
    public void listsCardsAndProducts() throws Exception {
        open(true);
        String titles = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            titles += ((TextView) list.getChildAt(i).findViewById(R.id.product_title)).getText() + ",";
        }
        // The two card entries come first, then the products in list order; the trailing comma
        // comes from the loop.
        assertEquals("MyCard 點數卡,GASH 點數卡,60 鑽石,330 鑽石,1080 鑽石,月卡,", titles);
        View row = list.getChildAt(3);
        assertEquals("NT$150 購得 330 鑽石", ((TextView) row.findViewById(R.id.product_description)).getText());
        ImageView icon = (ImageView) row.findViewById(R.id.product_icon);
        assertEquals(R.drawable.app_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        buy(3);
        // Item 1 of the two ways is chosen, and the page must carry the server, the role, row 3's
        // product number and that way's payway id.
        choose("Google Play,信用卡", 1);
        page("&serverId=s1&gameRoleId=r1&productNo=g018a.gem330&paywayId=IPS_CC");
    }

    @Test
    public void buyBranches() throws Exception {
        open(false);
        buy(2);
        // An unbound login blocks any purchase with the binding alert. After a bound login, row 5
        // hits the monthly-card repeat rule, row 1 reports maintenance, and row 0 goes straight to
        // the card page with no chooser.
        alert("您需完成帳號綁定才能使用購買功能。\n請重新登入完成綁定手續。");
        login(platform, true);
        buy(5);
        alert("月卡效期內不可重複購買");
        buy(1);
        alert("GASH 系統維護中，請改用其他點數卡");
        buy(0);
        page("/myplay1/pay/gamecard?gid=" + LoginInfo.getPgid() + "&gameId=G018A&serverId=s1&gameRoleId=r1&paywayId=MYCARD");
    }
}
