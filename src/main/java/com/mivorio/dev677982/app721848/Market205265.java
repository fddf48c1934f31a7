/*
 * Opens the store page named by a string resource, picking Amazon, another store, or Google Play
 * by default through IntentUtils checks. The Amazon and Play branches give openUrl an app URI plus
 * a web URL.
 */
package com.mivorio.dev677982.app721848;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market205265
{
    public void runIntent(Context ctx)
	{
		Context appContext = ctx.getApplicationContext();
		Resources res = appContext.getResources();
		String sublink = res.getString(R.string.Market205265_sublink);
        if (IntentUtils.isAmazonStore())
		{
            String id = IntentUtils.toAmazonAppPath(sublink);
			// An empty id from toAmazonAppPath shows a toast instead of opening anything.
			if (id.length() > 0)
				IntentUtils.openUrl(ctx, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
			else
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();

		}
		else if (IntentUtils.isOtherStore())
		{
    		String url = IntentUtils.getOtherStoreUrl(ctx, sublink);
			// A null or empty URL for the other store does nothing.
			if (url != null && !url.equals(""))
			{
    			IntentUtils.openUrl(ctx, url, url);
			}
		}
		else
		{
			String sub_intent;
			String sub_url;
			if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
			{
				sub_intent = sublink;
				sub_url = "http://play.google.com/store/apps/" + sublink;
			}
			else if (sublink.startsWith("dev?"))
			{
    			sub_intent = sublink;
				sub_url = "https://play.google.com/store/apps/" + sublink;
			}
            else
			{
				sub_intent = sublink;
				sub_url = "http://play.google.com/store/" + sublink;
			}

			IntentUtils.openUrl(ctx, "market://" + sub_intent, sub_url);
		}
	}
}
