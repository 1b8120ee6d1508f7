/*
 * Binds a mixed list of Product and GameCard objects to rows inflated from the given layout. It
 * fills the title (and the description for products), looks up an icon drawable named after the
 * item id, and attaches the one shared buy-button listener to every row.
 */
package com.solnonia.myplaysdk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.Product;

import java.util.List;

class ProductListAdapter extends BaseAdapter {

	private Context mContext;
	private int mResource;
	private LayoutInflater mInflater;
	private List<Object> mObjects;
	private View.OnClickListener buyButtonClick;

	public ProductListAdapter(Context context, int resource, List<Object> objects) {
		mContext = context;
		mResource = resource;
		mObjects = objects;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		// A fresh row is inflated on every call; convertview is never reused.
		View layout = mInflater.inflate(mResource, parent, false);
		ImageView icon = (ImageView) layout.findViewById(R.id.product_icon);
		TextView title = (TextView) layout.findViewById(R.id.product_title);
		TextView desc = (TextView) layout.findViewById(R.id.product_description);
		ImageButton button = (ImageButton) layout.findViewById(R.id.product_buyButton);
		
		String itemId = null;

		Object item = getItem(position);
		if (item instanceof Product) {
			Product product = (Product) item;
			itemId = product.getId();
			title.setText(product.getName());
			// Only products set a description; game card rows keep the layout's default text.
			desc.setText(product.getDes());
		} else if (item instanceof GameCard) {
			GameCard gamecard = (GameCard) item;
			itemId = gamecard.getId();
			title.setText(gamecard.getName());
		}
		// item ids map to drawable names, which cannot contain dots
		itemId = itemId.replace('.', '_');
		// getIdentifier returns 0 when no drawable has that name, and in that case the layout's
		// default icon is left in place. For example, an id of card.100 looks up card_100.
		int resId = mContext.getResources().getIdentifier(itemId, "drawable", mContext.getPackageName());
		if (iconExists(resId)) {
			icon.setImageResource(resId);
		}
		
		// setButtonClickListener must be called before rows are drawn, or every button gets a null
		// listener.
		button.setOnClickListener(buyButtonClick);
		
		return layout;
	}

	private boolean iconExists(int resId) {
		return resId !=0;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, since the items carry no numeric id.
		return position;
	}

	public void setButtonClickListener(View.OnClickListener listener) {
		buyButtonClick = listener;
	}

}
