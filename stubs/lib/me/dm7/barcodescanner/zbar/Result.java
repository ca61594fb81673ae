// Stands in for me.dm7.barcodescanner.zbar.Result (barcodescanner zbar 1.9): the text of a scanned code.
package me.dm7.barcodescanner.zbar;

public class Result {
    private String contents;

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
