/*
 * Builds the dialog's view in one pass. It wires the decline and agree buttons, and assembles a
 * spannable message whose two bracketed titles each open WebActivity with a title and an address
 * in the extras. It then blocks outside touches and the back key from closing the dialog.
 * Declining calls System.exit, which ends the whole process, not only the dialog.
 */
package com.torvovex.torvovex.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.activity.WebActivity;
import com.torvovex.www.R;

/**
 * Modal agreement dialog. It can only be left through its two buttons, and agreeing stores
 * "hasAgree" in TorvoVexApplication.preferences.
 */
public class ServiceAgreementDialogFragment extends DialogFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.dialog_fragment_service_agreement,container);
        TextView mTvContent = (TextView) view.findViewById(R.id.mTvContent);
        TextView mTvNotUse = (TextView) view.findViewById(R.id.mTvNotUse);
        TextView mTvAgree = (TextView) view.findViewById(R.id.mTvAgree);

        mTvNotUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exits the process with status 0 and writes nothing, so "hasAgree" stays unset.
                System.exit(0);
            }
        });
        mTvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit() writes synchronously before dismiss runs, so the flag is already stored
                // when the dialog closes.
                TorvoVexApplication.preferences.edit().putBoolean("hasAgree",true).commit();
                dismiss();
            }
        });

        // The span offsets below count chars of the text built so far. This prefix is 4 chars, so
        // the first bracketed title covers 4 to 10 (6 chars), one connecting char sits at 10, and
        // the second title covers 11 to 17. Changing any of these strings means recomputing both
        // ranges.
        SpannableStringBuilder builder = new SpannableStringBuilder("你可阅读");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent nextIntent = new Intent(getActivity(), WebActivity.class);
                nextIntent.putExtra("title", "服务协议");
                nextIntent.putExtra("url","http://agreements.example/userprotocol.txt");
                startActivity(nextIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the default link drawing but replaces its colour and drops the underline;
                // the second span repeats this.
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#3366CC"));
                ds.setUnderlineText(false);
            }
        };
        builder.append("《服务协议》");
        builder.setSpan(clickableSpan,4,10, 0);

        builder.append("和");
        final ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent nextIntent = new Intent(getActivity(), WebActivity.class);
                nextIntent.putExtra("title", "隐私政策");
                nextIntent.putExtra("url","http://agreements.example/privateprotocol.txt");
                startActivity(nextIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#3366CC"));
                ds.setUnderlineText(false);
            }
        };
        builder.append("《隐私政策》");
        builder.setSpan(clickableSpan2,11,17,1);

        builder.append("了解详细信息。如你同意，请点击\"同意\"开始接受我们的服务。");
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpans, so
        // neither title would respond.
        mTvContent.setMovementMethod(LinkMovementMethod.getInstance());
        mTvContent.setText(builder, TextView.BufferType.SPANNABLE);

        getDialog().setCanceledOnTouchOutside(false);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for KEYCODE_BACK consumes both its down and up events, so the
                // dialog never gets a back press to cancel on. Other keys return false and pass
                // through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }

            }
        });

        return view;
    }
}
