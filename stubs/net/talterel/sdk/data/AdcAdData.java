/*
 * Stand-in for the ad SDK net.talterel.sdk: one ad of the feed, from the attributes of its <ad> element.
 */
package net.talterel.sdk.data;

public final class AdcAdData {
	private final String articleId;
	private final String appId;
	private final String marketId;
	private final String title;
	private final String description;
	private final String imageIcon;
	private final String linkUrl;
	private final boolean installed;
	private boolean impSend;

	public AdcAdData(String articleId, String appId, String marketId, String title, String description,
			String imageIcon, String linkUrl, boolean installed) {
		this.articleId = articleId;
		this.appId = appId;
		this.marketId = marketId;
		this.title = title;
		this.description = description;
		this.imageIcon = imageIcon;
		this.linkUrl = linkUrl;
		this.installed = installed;
	}

	public String getArticleId() {
		return articleId;
	}

	public String getAppId() {
		return appId;
	}

	public String getMarketId() {
		return marketId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImageIcon() {
		return imageIcon;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public boolean isInstalled() {
		return installed;
	}

	public boolean isImpSend() {
		return impSend;
	}

	public void setImpSend(boolean impSend) {
		this.impSend = impSend;
	}
}
