/*
 * Shows a row with a name at the start and a value at the end, and lets the user change the value
 * by tapping it. A tap whose finger stays inside the row calls startEdit. If no choice list is
 * set, it lays an EditText popup over the row; otherwise it opens a list of the enumValues
 * entries. The input popup closes on Done or Enter or when dismissed, and finishEdit then copies
 * the typed text into valueLabel; picking a list item writes it through textValue instead.
 * editField and popupWindow hold the current input session and are cleared by finishEdit.
 */
package com.elralio.nfdc.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PopupEdit extends RelativePane implements TextView.OnEditorActionListener, PopupWindow.OnDismissListener {
    /**
     * Inset in pixels between the row and the input popup: with 1, the popup is 2 px narrower and
     * shorter than the row and sits 1 px in from its left and top edges.
     */
    private int popShrink = 1;

    /**
     * When non-null, editing uses a pick list of these values, shown through String.valueOf,
     * instead of free text.
     */
    private List<?> enumValues = null;

    private TextView nameLabel;
    private TextView valueLabel;
    private Handler handler;

    private PopupWindow popupWindow;
    private EditText editField;

    /**
     * When false, startEdit does nothing and finishEdit does not copy text back.
     */
    private boolean editable = true;

    /**
     * Set on ACTION_DOWN and cleared once the finger moves outside the bounds, so ACTION_UP opens
     * the editor only for a tap that stayed on the row.
     */
    private boolean isDownForPop = false;

    public PopupEdit(Context context, String name, String value) {
        super(context);
        // Being long-clickable makes the default onTouchEvent consume ACTION_DOWN, so the view
        // goes on receiving the MOVE and UP events that tap detection needs.
        setLongClickable(true);

        nameLabel = new TextView(context);
        nameLabel.setTextSize(UI.BaseFontSize);
        nameLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        if (name != null) {
            nameLabel.setText(name);
        }
        fill(nameLabel);

        valueLabel = new TextView(context);
        valueLabel.setTextSize(UI.BaseFontSize);
        valueLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueLabel.setTextColor(Color.GRAY);
        if (value != null) {
            valueLabel.setText(value);
        }
        // Both labels fill the whole pane and overlap; their opposite horizontal gravities place
        // the name at the start and the value at the end.
        fill(valueLabel);

        // Focuses the popup editor and shows the soft keyboard once it is on screen.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                editField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
    }

    /**
     * Also updates an open input field, so finishEdit does not later copy stale typed text over
     * the new value.
     */
    public void textValue(CharSequence value) {
        if (editField != null) {
            editField.setText(value);
        }
        valueLabel.setText(value);
    }

    /**
     * Reads the label, so text typed into an open popup is not returned until finishEdit copies it
     * over.
     */
    public String textValue() {
        return valueLabel.getText().toString();
    }

    public void enumValues(List<?> enumValues) {
        this.enumValues = enumValues;
    }

    /**
     * Copies the varargs into a new list; calling it with no values gives an empty list, which
     * still selects list mode.
     */
    public <T> void enumValues(T... values) {
        List<T> list = new ArrayList<T>();
        for (T val : values) {
            list.add(val);
        }
        enumValues = list;
    }


    /**
     * The popup is focusable so the EditText can take keyboard input, and outside-touchable so a
     * tap elsewhere dismisses it, which reaches finishEdit through onDismiss.
     */
    private void editByInput() {
        editField = new EditText(getContext());
        editField.setPadding(0, 0, 0, 0);
        editField.setBackgroundColor(Color.WHITE);
        editField.setText(valueLabel.getText());
        editField.setTextSize(UI.BaseFontSize);
        editField.setOnEditorActionListener(this);

        popupWindow = new PopupWindow(editField);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(background);

        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(this);
        popupWindow.setWidth(getWidth() - popShrink * 2);
        popupWindow.setHeight(getHeight() - popShrink * 2);
        // showAsDropDown places the popup below the anchor, and the y offset popShrink - height
        // moves it back up over the row; a 48 px row gives an offset of -47.
        popupWindow.showAsDropDown(this, popShrink, popShrink - getHeight());
        // Focus and the keyboard are requested 100 ms later, after the popup has had time to
        // appear; finishEdit removes the pending message if the popup closes first.
        handler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Pick-list mode: the list is as wide as the row and five row-heights tall, and its item
     * TextViews are reused through convertView. editField stays null here, so finishEdit changes
     * nothing for this popup.
     */
    private void editBySelect() {
        ListView list = new ListView(getContext());
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return enumValues.size();
            }

            @Override
            public Object getItem(int position) {
                return enumValues.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v;
                if (convertView == null) {
                    v = new TextView(getContext());
                    v.setTextSize(UI.BaseFontSize);
                    UI.padHor(v);
                    v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    v.setMinimumHeight(UI.RowHeight);
                } else {
                    v = (TextView) convertView;
                }

                // String.valueOf renders any element, including null, as text.
                v.setText(String.valueOf(enumValues.get(position)));
                return v;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopupEdit.this.textValue(String.valueOf(enumValues.get(position)));

                popupWindow.dismiss();
            }
        });
        UI.background(list, Color.WHITE);
        popupWindow = UI.popupOfSize(this, list, getWidth(), getHeight() * 5);
    }

    private void startEdit() {
        if (!editable) {
            return;
        }

        if (enumValues == null) {
            editByInput();
        } else {
            editBySelect();
        }
    }

    /**
     * Acts only while an input session exists, so a repeated dismiss has no effect. Removing
     * message 0 stops the delayed handler from calling requestFocus on the editField just set to
     * null.
     */
    private void finishEdit() {
        if (editField != null) {
            if (editable) {
                valueLabel.setText(editField.getText());
            }

            editField = null;
            popupWindow = null;
            handler.removeMessages(0);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == editField) {
            // Done from the soft keyboard, or Enter from a hardware key (event may be null for IME
            // actions), closes the popup; the text is committed by onDismiss through finishEdit,
            // not here.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                popupWindow.dismiss();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDismiss() {
        finishEdit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int act = event.getAction();
        if (act == MotionEvent.ACTION_DOWN) {
            isDownForPop = true;
        } else if (act == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float y = event.getY();
            if (x < 0 || getWidth() <= x || y < 0 || getHeight() <= y) {
                isDownForPop = false;
            }
        }

        if (act == MotionEvent.ACTION_UP) {
            if (isDownForPop) {
                startEdit();
            }
        }

        // The result always comes from RelativePane's handling, including stopBubbleEvent, so the
        // tap tracking above does not change what is returned.
        return super.onTouchEvent(event);
    }
}
