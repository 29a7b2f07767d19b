/*
 * Opens the store page named by the Market112370_sublink resource in whichever store MarketUtils
 * detects, passing openLink a store URI and a web fallback.
 */
package com.mivorio.dev637484.app628912;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market112370 {
	public void runIntent(Context ctx) {
		Resources res = ctx.getApplicationContext().getResources();
		String sublink = res.getString(R.string.Market112370_sublink);
		if(MarketUtils.isAmazonStore(ctx)) {
			String appId = MarketUtils.toAmazonPath(sublink);
			// An empty id from toAmazonPath shows a toast instead of opening anything.
			if(appId.length() > 0) {
				MarketUtils.openLink(ctx, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
				Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if(MarketUtils.isAlternateStore(ctx)){
			String alternateLink = MarketUtils.getAlternateStoreLink(ctx, sublink);
			// A null or empty alternate link does nothing, with no message shown.
			if(alternateLink != null && !alternateLink.equals("")) {
				MarketUtils.openLink(ctx, alternateLink, alternateLink);
			}
		} else {
			// A sublink beginning with details? or developer? gets the apps/ segment in its web
			// fallback; any other sublink goes straight under the store root.
			boolean isGooglePlayAppLink = sublink.startsWith("details?") || sublink.startsWith("developer?");
			MarketUtils.openLink(ctx, "market://" + sublink, isGooglePlayAppLink ? "http://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
		}
	}
}
