/*
 * Immutable holder for one carousel entry. CustomPagerAdapter shows the title, description and
 * button text, hands icon and banner to Glide as they are, and builds the market link from
 * appPackage.
 */
package meltadex.quickblur;

/**
 * One promoted app of the home screen's carousel.
 */
public class AppListData {
    private final String title;
    private final String icon;
    private final String description;
    private final String button;
    private final String banner;
    private final String appPackage;

    /**
     * All six arguments are Strings, so their order is easy to mix up; each is stored as given,
     * null included.
     */
    public AppListData(String title, String icon, String description, String button, String banner, String appPackage) {
        this.title = title;
        this.icon = icon;
        this.description = description;
        this.button = button;
        this.banner = banner;
        this.appPackage = appPackage;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getButton() {
        return button;
    }

    public String getBanner() {
        return banner;
    }

    public String getAppPackage() {
        return appPackage;
    }
}
