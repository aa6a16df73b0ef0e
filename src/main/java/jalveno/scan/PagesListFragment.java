package jalveno.scan;

public class PagesListFragment {
    public static String EXTRA_ALL_PAGES = "jalveno.scan.all_pages";
}
