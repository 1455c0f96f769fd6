package unnamed;

import org.json.JSONObject;

/**
 * One recommended app as the backend lists it: icon url, name, score (a number in 0..5, as text),
 * the url that opens it (its store page or a web page) and the info its show report carries.
 */
public class RecommendApp {

    private final String iconUrl;
    private final String name;
    private final String score;
    private final String url;
    private final String reportInfo;

    RecommendApp(JSONObject json) {
        iconUrl = json.optString("icon", null);
        name = json.optString("name", null);
        score = json.optString("score", null);
        url = json.optString("url", null);
        reportInfo = json.optString("report", null);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getScore() {
        return score;
    }

    public String getReportInfo() {
        return reportInfo;
    }

    String getUrl() {
        return url;
    }
}
