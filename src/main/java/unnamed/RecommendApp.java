package unnamed;

public class RecommendApp {
    public String getIconUrl() { return null; } // SKELETON
    public String getName() { return null; }
    public String getScore() { return null; }
    public String getReportInfo() { return null; }
}
