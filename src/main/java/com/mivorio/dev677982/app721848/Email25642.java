/*
 * Reads this email's address, subject and body from string resources and passes them with the
 * caller's context to IntentUtils.sendEmail.
 */
package com.mivorio.dev677982.app721848;

import android.content.Context;
import android.content.res.Resources;

public class Email25642
{
    public void runIntent(Context ctx)
    {
        Context appContext = ctx.getApplicationContext();
        Resources res = appContext.getResources();
        IntentUtils.sendEmail(ctx, res.getString(R.string.Email25642_address), res.getString(R.string.Email25642_subject), res.getString(R.string.Email25642_text));
    }
}
