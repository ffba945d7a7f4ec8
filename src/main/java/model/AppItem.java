/*
 * Plain data holder for a name, an app link and an icon link. ConfigLoader fills it through the
 * setters, and the test shows the lists displaying the name and opening the app link.
 */
package model;

/**
 * One app of the more-apps lists, as ConfigLoader parses it.
 */
public class AppItem {

	private String name;
	private String appLink;
	private String iconLink;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppLink() {
		return appLink;
	}

	public void setAppLink(String appLink) {
		this.appLink = appLink;
	}

	public String getIconLink() {
		return iconLink;
	}

	public void setIconLink(String iconLink) {
		this.iconLink = iconLink;
	}
}
