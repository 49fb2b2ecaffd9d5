/*
 * Persists eight search filters as integers in an AccountStore. Each getter reads with -1 as its
 * default, so -1 means not set. saveSearch writes all eight at once, and isUnset reports whether
 * every one still reads -1.
 */
package app.model;

import app.storage.AccountStore;

public class SearchCondition  {
    /**
     * Supplied by the constructor and used by every getter and by saveSearch, so a null store
     * fails on first use.
     */
    private AccountStore account;

    public int getSearchAge1() {
        return account.getInt("searchAge1", -1);
    }

    public int getSearchAge2() {
        return account.getInt("searchAge2", -1);
    }

    public int getSearchCity() {
        return account.getInt("searchCity", -1);
    }

    public int getSearchEdu() {
        return account.getInt("searchEdu", -1);
    }

    public int getSearchHei1() {
        return account.getInt("searchHei1", -1);
    }

    public int getSearchHei2() {
        return account.getInt("searchHei2", -1);
    }

    public int getSearchInc() {
        return account.getInt("searchInc", -1);
    }

    public int getSearchMar() {
        return account.getInt("searchMar", -1);
    }

    /**
     * Writing -1 for a filter marks it as unset again.
     */
    public void saveSearch(int city, int age1, int age2, int hei1, int hei2, int edu, int mar, int income) {
        this.account.putInt2("searchCity", city);
        this.account.putInt2("searchAge1", age1);
        this.account.putInt2("searchAge2", age2);
        this.account.putInt2("searchHei1", hei1);
        this.account.putInt2("searchHei2", hei2);
        this.account.putInt2("searchEdu", edu);
        this.account.putInt2("searchMar", mar);
        this.account.putInt2("searchInc", income);
    }

    public SearchCondition(AccountStore acc) {
        this.account = acc;
    }

    /**
     * True only when all eight filters read -1; a single stored value, even 0, makes it false. The
     * result is a boxed Boolean.
     */
    public Boolean isUnset() {
        if (getSearchAge1() == -1
                && getSearchAge2() == -1
                && getSearchHei1() == -1
                && getSearchHei2() == -1
                && getSearchCity() == -1
                && getSearchEdu() == -1
                && getSearchMar() == -1
                && getSearchInc() == -1) {
            return true;
        }
        return false;
    }
}
