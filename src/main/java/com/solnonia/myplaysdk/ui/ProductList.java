/*
 * An activity that lists game cards followed by products for one server and role. The data is
 * fetched from MyplayService in a background task and shown through ProductListAdapter. Every
 * row's buy button shares one listener. It requires the account to be bound, finds the item behind
 * the clicked row, then sends products to the payment list dialog and game cards to the game card
 * page through Sdk. Billing results come back through onActivityResult.
 */
package com.solnonia.myplaysdk.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.app.Sdk;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.MatchPayment;
import com.solnonia.myplaysdk.business.Product;
import com.solnonia.myplaysdk.service.MyplayService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ProductList extends ListActivity {

	private AsyncTask<Void, Void, Void> asyncTask;
	private String serverId;
	private String roleId;
	private MyplayService mps;
	private Sdk sdk;
	private MatchPayment matchPayment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("商品清單");
		// The launching intent must carry serverId and roleId extras.
		Bundle bundle = getIntent().getExtras();
		serverId = bundle.getString("serverId");
		roleId = bundle.getString("roleId");
		mps = MyplayService.getInstance();
		sdk = Sdk.getInstance();
		matchPayment = new MatchPayment(this);
		initListView();
	}

	private void initListView() {
		asyncTask = new AsyncTask<Void, Void, Void>() {
			
			private List<Object> list;
			
			@Override
			protected Void doInBackground(Void... params) {
				// Both fetches finish before anything is added, so a failure in either leaves the
				// list empty and an empty list is shown.
				list = new ArrayList<Object>();
				try {
					List<GameCard> gameCardList = mps.getGamecardList();
					List<Product> productList = mps.getProductList(serverId, roleId);
					list.addAll(gameCardList);
					list.addAll(productList);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the UI thread, where the adapter can be installed.
				ProductListAdapter adapter = new ProductListAdapter(ProductList.this, R.layout.product_list_item, list);
				adapter.setButtonClickListener(buyButtonClick);
				setListAdapter(adapter);
			}
		}.execute();
	}

	private View.OnClickListener buyButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (LoginInfo.isBundling() == false) {
				sdk.showAlert(ProductList.this, "您需完成帳號綁定才能使用購買功能。\n請重新登入完成綁定手續。");
				return;
			}
			// All rows share this listener, so getPositionForView maps the clicked button back to
			// its row to find the item.
			int position = getListView().getPositionForView(v);
			Object item = getListAdapter().getItem(position);
			dispatchPayment(item);
		}
	};
	
	private void dispatchPayment(Object item) {
		if (item instanceof Product) {
			Product product = (Product) item;
			// A product that is not allowed shows its own message instead of the payment list.
			if (product.isAllowed() == false) {
				sdk.showAlert(this, product.getUnallowedMsg());
			} else {
				sdk.showPaymentListDialog(this, product.getId(), serverId, roleId);
			}
		} else if (item instanceof GameCard) {
			GameCard gamecard = (GameCard) item;
			if (gamecard.isStatus() == false) {
				sdk.showAlert(this, gamecard.getStatusDes());
			} else {
				sdk.showGameCardPage(this, gamecard.getId(), gamecard.getName(), serverId, roleId);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored, and the superclass method is not called.
		if (requestCode == Sdk.REQUEST_CODE_Billing) {
			sdk.verifyResult(data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the background fetch, and the task then skips onPostExecute, so
		// no adapter is set on a destroyed activity.
		asyncTask.cancel(true);
	}

}
