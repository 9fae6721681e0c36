/*
 * Runs the launch screen in full-screen mode and gates entry to the app on one-time agreement to
 * the service terms. If the stored isAuthorize value is "0", it goes straight on to
 * Index2Activity. Otherwise it shows a dialog that cannot be cancelled. The dialog's text holds
 * two tappable ranges, each opening UseproActivity with a different dataType. Agreeing stores "0"
 * and continues, and declining closes the activity.
 */
package com.elralio.nfdc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.elralio.nfdc.utils.SpUtils;

public class IndexActivity extends Activity {

	String isAuthorize = SpUtils.getString("isAuthorize", "");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.activity_index);
		
		// This thread only sleeps on its own thread. The code below runs at once, without waiting
		// for it.
		new Thread()
        {
            public void run()
            {
                try
                {
                    sleep(3000);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                
            }
        }.start();
        
        if (!isAuthorize.equals("0")) {
        	showAlterDialog();
		} else {
			startUp();
		} 
        
    
	}
	
	/**
	 * Finishing here keeps the launch screen out of the back stack.
	 */
	private void startUp() {
		startActivity(new Intent(getApplicationContext(),Index2Activity.class));
    	finish();
    	
	}
	
	private void showAlterDialog() {
		AlertDialog.Builder indexDialog = new AlertDialog.Builder(IndexActivity.this);
		LayoutInflater inflater = LayoutInflater.from(App.getContext());  
        View view = inflater.inflate(R.layout.dialog_service, null);
		
		TextView indexText = view.findViewById(R.id.index_id);
		SpannableStringBuilder span = new SpannableStringBuilder();
		// The span ranges below are character offsets into the text built from this resource, so
		// editing that text moves which words are clickable.
		span.append(Html.fromHtml(getResources().getString(R.string.indexTxt)));
		
		//用户协议点击事件//
		span.setSpan(new ClickableSpan(){

            @Override
            public void onClick(View widget) {
            	Intent intent = new Intent(IndexActivity.this, UseproActivity.class);
        		intent.putExtra("dataType", "yhxy");
        		startActivity(intent);
            }
            
        }, 110, 116, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		indexText.setText(span);
		span.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")), 110, 116, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    // 设置前景色为蓝色
		
		//隐私政策点击事件//
		 span.setSpan(new ClickableSpan(){

            @Override
            public void onClick(View widget) {
            	Intent intent = new Intent(IndexActivity.this, UseproActivity.class);
        		intent.putExtra("dataType", "user");
        		startActivity(intent);
            }
        }, 117, 123, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 indexText.setText(span);
		 span.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")), 117, 123, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    // 设置前景色为蓝色
		 // ClickableSpan only receives taps when LinkMovementMethod is installed. The last setText
		 // applies all four spans together.
		 indexText.setMovementMethod(LinkMovementMethod.getInstance());
		 indexText.setText(span);
		indexDialog.setView(view);
		indexDialog.setTitle(getResources().getString(R.string.tipTitle));
		// With cancelling disabled, back and outside taps do nothing, so the user must pick one of
		// the two buttons.
		indexDialog.setCancelable(false);
		// The positive button is labelled as declining and closes the activity, so the app stays
		// gated until consent is given.
		indexDialog.setPositiveButton("暂不使用",new DialogInterface.OnClickListener()
		{ @Override
	public void onClick(DialogInterface dialog, int which) { finish();
	} });
		
		indexDialog.setNegativeButton("同意",new DialogInterface.OnClickListener(){
	
	@Override
	public void onClick(DialogInterface dialog, int which) { SpUtils.putString("isAuthorize", "0");
		startUp();
	} });
		
		indexDialog.show();

	}
	

}
