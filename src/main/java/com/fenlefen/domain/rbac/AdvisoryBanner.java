/*
 * A JSON-bound pair of a switch and a text, with valid() as its only rule.
 */
package com.fenlefen.domain.rbac;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

/**
 * The advisory banner shown before login, kept in advisorybanner.json.
 */
@Summary("The advisory banner")
@Description("Whether the advisory banner is shown, and its text.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdvisoryBanner {
	@Summary("Whether the banner is shown")
	@SampleValue("true")
	private boolean bannerEnabled;

	@Summary("The banner text")
	@SampleValue("Warning - unauthorized use of this tool is strictly prohibited.")
	private String bannerText = "";

	public AdvisoryBanner() {
	}

	public boolean isBannerEnabled() {
		return bannerEnabled;
	}

	public void setBannerEnabled(boolean bannerEnabled) {
		this.bannerEnabled = bannerEnabled;
	}

	public String getBannerText() {
		return bannerText;
	}

	public void setBannerText(String bannerText) {
		this.bannerText = bannerText;
	}

	/** An enabled banner needs a text. */
	public boolean valid() {
		// A disabled banner is valid whatever its text; an enabled one fails with null, "" or text
		// of only spaces.
		return !bannerEnabled || (bannerText != null && !bannerText.trim().isEmpty());
	}
}
