/*
 * Builds, from a list of Source objects, parallel lists of hosts, URLs and titles, plus a list of
 * distinct language codes with their display names. The constructor fills the per-source lists and
 * the languages in one pass. addSourceEntry later appends to the source list and to both the plain
 * and the all* lists, but adds no language. Index i of a host list matches index i of its URL and
 * title lists, and the code and name lists match the same way.
 */
package pl.garrevo.mlibro.model;

import java.util.ArrayList;
import java.util.List;

import pl.garrevo.mlibro.api.ApiModel;

public class LanguageCatalog implements Listable, ApiModel {

    private ArrayList<Source> sources;

    private List<String> hosts;
    private List<String> urls;
    private List<String> titles;

    private List<String> allHosts;
    private List<String> allUrls;
    private List<String> allTitles;

    private List<String> languageCodes;
    private List<String> languageNames;

    /**
     * Codes outside this list are normalized to "en" before they are stored.
     */
    private String[] supportedLanguages = { "en", "es", "fr", "pl", "cs", "ru", "no", "de" };


    /**
     * The list is kept, not copied, so addSourceEntry also adds to the caller's list.
     */
    public LanguageCatalog(ArrayList<Source> sources) {
        this.sources = sources;
        initLists();
    }

    private void initLists() {

        hosts = new ArrayList<String>();
        urls = new ArrayList<String>();
        titles = new ArrayList<String>();

        allHosts = new ArrayList<String>();
        allUrls = new ArrayList<String>();
        allTitles = new ArrayList<String>();

        languageCodes = new ArrayList<String>();
        languageNames = new ArrayList<String>();

        for(Source source : sources) {

            addSourceHost(source);
            addLanguage(source);

        }

    }

    private void addSourceHost(Source source) {

        hosts.add(source.getHost());
        urls.add(source.getUrl());
        titles.add(source.getTitle());

    }

    /**
     * Sources without a code are skipped, and repeats are dropped. For example, codes "de", "de",
     * "it" give ["de", "en"] with names ["Deutsche", "English"], because "it" is normalized to
     * "en".
     */
    private void addLanguage(Source source) {
        String languageCode = source.getLanguageCode();

        if(languageCode != null) {
            languageCode = normalizeLanguage(languageCode);
            String languageName = getLanguageName(languageCode);

            if(!languageCodes.contains(languageCode)) {
                languageCodes.add(languageCode);
                languageNames.add(languageName);
            }
        }
    }

    /**
     * The all* lists are filled only here, so they stay empty until this method is called.
     */
    public void addSourceEntry(Source item) {
        sources.add(item);

        hosts.add(item.getHost());
        urls.add(item.getUrl());
        titles.add(item.getTitle());

        allHosts.add(item.getHost());
        allUrls.add(item.getUrl());
        allTitles.add(item.getTitle());
    }

    private String normalizeLanguage(String languageCode) {
        for(String supportedLang : supportedLanguages) {
            if(supportedLang.equals(languageCode)) {
                return languageCode;
            }
        }

        // use English by default
        return "en";
    }

    /**
     * Expects a normalized code; any code that matches none of these also yields "English".
     */
    private String getLanguageName(String languageCode) {
        if(languageCode.equals("en")) {
            return "English";
        } else

        if(languageCode.equals("es")) {
            return "Español";
        } else

        if(languageCode.equals("fr")) {
            return "Français";
        } else

        if(languageCode.equals("pl")) {
            return "Polski";
        } else

        if(languageCode.equals("cs")) {
            return "Česky";
        } else

        if(languageCode.equals("ru")) {
            return "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";
        } else

        if(languageCode.equals("no")) {
            return "Norsk";
        } else

        if(languageCode.equals("de")) {
            return "Deutsche";
        }

        // use English by default
        return "English";
    }


    public List<String> getHosts() {
        return hosts;
    }

    public List<String> getTitles() {
        return titles;
    }


    public List<String> getAllHosts() {
        return allHosts;
    }

    public List<String> getAllTitles() {
        return allTitles;
    }

    public List<String> getAllUrls() {
        return allUrls;
    }


    public ArrayList<Source> getSources() {
        return sources;
    }

    /**
     * Copies the names into a new array in insertion order, so index i matches
     * getLanguageCodes()[i].
     */
    public String[] getLanguageNames() {
        String[] languages = new String[languageNames.size()];

        for(int i = 0; i < languageNames.size(); i++) {
            languages[i] = languageNames.get(i);
        }

        return languages;
    }

    public String[] getLanguageCodes() {
        String[] languages = new String[languageCodes.size()];

        for(int i = 0; i < languageCodes.size(); i++) {
            languages[i] = languageCodes.get(i);
        }

        return languages;
    }

}
