/*
 * Per-source settings: a source name, a select command string, and eight IsLog flags, each false
 * until set.
 */
package com.belravan.UX.search.config.DTO;

public class TransferConfig
{
    public String SourceName;

    public String SrcSelectCommand;

    public boolean IsLogWordEntry = false;
    public boolean IsLogTermEntry = false;

    public boolean IsLogTagsEntry = false;

    public boolean IsLogCountEntry = false;

    public boolean IsLogWordSource = false;
    public boolean IsLogTermSource = false;

    public boolean IsLogTagsSource = false;
    public boolean IsLogCountSource = false;

}
