package unnamed;

public class UrlSet {
    public String label;
    public String baseUrl;
    public String version;
    public String checksum;
    public String localPath;
}
