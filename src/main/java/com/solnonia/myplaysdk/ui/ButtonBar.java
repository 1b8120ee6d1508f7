/*
 * Builds a floating, draggable popup bar: an icon that shows or hides a row of level-one buttons
 * plus a close button, all drawn from the ButtonBarModel singleton. Tapping a level-one button
 * records the click in the preferences. It then opens the web page for that button's id, or, when
 * the button has level-two children, opens a list dialog whose rows open the page for the chosen
 * child. Page URLs come from MyplayService, using the server and role ids given at construction.
 * The constructor builds every view, and show() must be called afterwards to put the popup on
 * screen.
 */
package com.solnonia.myplaysdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.solnonia.myplaysdk.service.MyplayService;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class ButtonBar {

	private Context context;
	private View parent;
	private PopupWindow window;
	private LinearLayout menuContent;
	private ImageView menu;
	private String serverId;
	private String roleId;
	private MyplayService mps;
	private ButtonBarModel bbm;
	private SharedPreferences pref;
	
	/**
	 * Needs a ButtonBarModel to have been constructed first, because getInstance returns the last
	 * one built and its icon URLs and buttons feed createMenu and createMenuContent.
	 */
	public ButtonBar(Activity activity, String serverId, String roleId, SharedPreferences pref) {
		this.parent = activity.findViewById(android.R.id.content);
		this.context = activity;
		this.serverId = serverId;
		this.roleId = roleId;
		this.pref = pref;
		this.mps = MyplayService.getInstance();
		this.bbm = ButtonBarModel.getInstance();
		
		// menuContent starts out visible, so the first tap on the icon hides the row rather than
		// opening it.
		createMenu();
		createMenuContent();
		
		LinearLayout windowLayout = new LinearLayout(context);
		// The window layout keeps LinearLayout's default horizontal orientation, so the icon sits
		// to the left of the button row.
		windowLayout.addView(menu);
		windowLayout.addView(menuContent);
		window = new PopupWindow(windowLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
	}

	private void createMenu() {
		menu = new ImageView(context);
		Picasso.with(context).load(bbm.getFloatIconUrl()).into(menu);
		// Returning false leaves the touch event unconsumed, so the ImageView still gets its own
		// handling and the click listener below can fire.
		menu.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// drag the popup so that the icon stays centred under the finger
					int x = (int) event.getRawX() - v.getWidth() /2;
					int y = (int) event.getRawY() - v.getHeight() /2;
					// Passing -1 for width and height keeps the popup's current size. For example,
					// a raw touch at (500, 300) on a 100x80 icon moves the popup to (450, 260).
					window.update(x, y, -1, -1);
					break;
				}
				return false;
			}
		});
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
	}
	

	private void createMenuContent() {
		menuContent = new LinearLayout(context);
		List<ButtonModel> buttonModels = bbm.getButtonModels();
		for (ButtonModel buttonModel: buttonModels) {
			ImageView button = createMenuContentButton(buttonModel);
			menuContent.addView(button);
		}
		
		ImageView close = createCloseButton();
		menuContent.addView(close);
	}
	
	private ImageView createMenuContentButton(final ButtonModel lv1ButtonModel) {
		ImageView lv1Button = new ImageView(context);
		Picasso.with(context).load(lv1ButtonModel.getIconUrl()).into(lv1Button);
		lv1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click is saved before the action runs, so under the HINT_ONCE rule the
				// normal icon replaces the hint icon the next time the bar is built; the icon
				// already on screen is not reloaded here.
				lv1ButtonModel.setEverClicked(true, pref);
				final List<ButtonModel> lv2ButtonModels = lv1ButtonModel.getButtons();
				// A null child list marks a leaf button, which goes straight to its page.
				if (lv2ButtonModels == null) {
					showWebviewBy(lv1ButtonModel.getId());
				} else {
					ImageView icon = new ImageView(context);
					Picasso.with(context).load(lv1ButtonModel.getMenuIconUrl()).into(icon);
					ImageView close = new ImageView(context);
					Picasso.with(context).load(bbm.getCloseIconUrl()).into(close);
					TextView title = new TextView(context);
					title.setText(lv1ButtonModel.getName());
					LinearLayout titlebar = new LinearLayout(context);
					titlebar.addView(icon);
					titlebar.addView(title);
					titlebar.addView(close);
					
					// The items are built in list order, so the which index in the listener below
					// points at the same entry in lv2ButtonModels.
					String[] items = new String[lv2ButtonModels.size()];
					for (int i=0; i<lv2ButtonModels.size(); i++)
						items[i] = lv2ButtonModels.get(i).getName();
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showWebviewBy(lv2ButtonModels.get(which).getId());
						}
					};
					final AlertDialog dialog = new AlertDialog.Builder(context)
						.setCustomTitle(titlebar)
						.setItems(items, listener)
						.show();
					// The close icon's listener is attached after show() because it needs the
					// dialog reference that show() returns.
					close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
		});
		return lv1Button;
	}
	
	private ImageView createCloseButton() {
		ImageView close = new ImageView(context);
		Picasso.with(context).load(bbm.getCloseIconUrl()).into(close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This dismisses the whole popup, but window is kept, so a later show() can put it
				// back.
				window.dismiss();
			}
		});
		return close;
	}
	
	private void toggleMenu(){
		if (menuContent.getVisibility() == View.VISIBLE) {
			menuContent.setVisibility(View.GONE);
			Picasso.with(context).load(bbm.getFloatIconUrl()).into(menu);
		}
		else {
			menuContent.setVisibility(View.VISIBLE);
			Picasso.with(context).load(bbm.getFloatIconOpenedUrl()).into(menu);
		}
	}
	
	public PopupWindow show() {
		// Posting to the content view runs the showAtLocation call from its message queue, after
		// the view is attached to a window that the popup can anchor to.
		parent.post(new Runnable() {
			@Override
			public void run() {
				window.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
			}
		});
		// The window is returned at once, before the posted runnable has shown it.
		return window;
	}
	
	private void showWebviewBy(String buttonId) {
		try {
			// If the URL lookup throws an IO or JSON error, the error is only logged and no dialog
			// opens.
			String url = mps.getUrlToButtonMapping(buttonId, serverId, roleId);
			final WebViewDialog dialog = new WebViewDialog(context, "", url);
			// The page can call AndroidFunction.loginResultNew to close the dialog; all three
			// arguments are ignored.
			dialog.addJavascriptInterface(new Object() {
				@SuppressWarnings("unused")
				@JavascriptInterface
				public void loginResultNew(String pgid, String password, String loginType) {
					dialog.dismiss();
				}
			});
	        dialog.show();
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}

}
