package com.zalvania.xgate.ui.mail;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the mails waiting in the big-mail folder with their sizes. Send moves them to the outgoing
 * queue and returns result code 1 so the exchange goes on; Cancel (or Back) returns another code.
 */
public class BigMailOutgoing extends XGateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.big_mail_outgoing);
		setTitle("Big mail waiting");

		ArrayList<String> mails = new ArrayList<String>();
		final File[] files = new File(Config.BIGMAIL_OUT_DIR).listFiles();
		if (files != null) {
			for (File file : files) {
				mails.add(file.getName() + " (" + (file.length() + 1023) / 1024 + " KB)");
			}
		}
		ListView list = (ListView) findViewById(R.id.big_mail_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mails));

		findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the user sends them anyway: they join the outgoing queue of this exchange
				for (File file : files) {
					file.renameTo(new File(Config.OUTGOING_MAIL_QUEUE_DIR, file.getName()));
				}
				setResult(1);
				finish();
			}
		});
		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
