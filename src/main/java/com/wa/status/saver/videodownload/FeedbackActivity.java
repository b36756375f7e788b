package com.wa.status.saver.videodownload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.wa.status.saver.videodownload.data.Report;

import tech.gujin.toast.ToastUtil;

/**
 * A text field and a send button; the text goes out as the "feedback" report.
 */
public class FeedbackActivity extends AppCompatActivity {

    private EditText feedbackText;

    public static void intentStart(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also when the system brings this screen back without MainActivity.
        ToastUtil.initialize(this);
        setContentView(R.layout.activity_feedback);
        feedbackText = findViewById(R.id.id_feedback_text);
    }

    public void sendButtonDidTap(View view) {
        String text = feedbackText.getText().toString().trim();
        // An empty text is not sent; the field stays open for the user to fill.
        if (text.length() == 0) {
            ToastUtil.show(getString(R.string.feedback_empty));
            return;
        }
        Report.report(this, "feedback", text);
        ToastUtil.show(getString(R.string.feedback_thanks));
        finish();
    }
}
