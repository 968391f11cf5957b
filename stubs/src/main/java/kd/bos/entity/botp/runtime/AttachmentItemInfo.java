// Stand-in for the host platform (not the real API): one attachment carried by a bill conversion.
package kd.bos.entity.botp.runtime;

public class AttachmentItemInfo {
    private String name;
    private String url;

    public AttachmentItemInfo() {
    }

    public AttachmentItemInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
