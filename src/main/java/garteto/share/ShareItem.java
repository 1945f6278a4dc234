package garteto.share;

/**
 * One share target: icon, title and the target key that ShareActivity.shareToApp switches on.
 */
public class ShareItem {
    public int iconRes;
    public int titleRes;
    public String target;

    public ShareItem(int iconRes, int titleRes, String target) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.target = target;
    }
}
