/*
 * Search request parameters (question text, limit and sort keys, sort type, group and paging),
 * bound by Jackson to upper-case keys.
 */
package bdna.ux.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class SearchPara {
    @JsonProperty("QUESTION")
    private String question;

    @JsonProperty("LIMITKEY")
    private String limitKey;

    @JsonProperty("SORTKEY")
    private String sortKey;

    @JsonProperty("SORTTYPE")
    private String sortType;

    @JsonProperty("GROUP")
    private String group;

    /**
     * Page index and size are plain ints, so omitted values are 0, and nothing in this class
     * bounds them.
     */
    @JsonProperty("PAGEINDEX")
    private int pageIndex;

    @JsonProperty("PAGESIZE")
    private int pageSize;

    public String getQuestion(){
        return question;
    }
    public void setQuestion(String value){
        this.question = value;
    }

    public String getLimitKey(){
        return limitKey;
    }
    public void setLimitKey(String value){
        this.limitKey = value;
    }

    public String getSortKey(){
        return sortKey;
    }
    public void setSortKey(String value){
        this.sortKey = value;
    }

    public String getSortType(){
        return sortType;
    }
    public void setSortType(String value){
        this.sortType = value;
    }

    public String getGroup(){
        return group;
    }
    public void setGroup(String value){
        this.group = value;
    }

    public int getPageIndex(){
        return pageIndex;
    }
    public void setPageIndex(int value){
        this.pageIndex = value;
    }

    public int getPageSize(){
        return pageSize;
    }
    public void setPageSize(int value){
        this.pageSize = value;
    }

    /**
     * The only constructor sets all seven fields in argument order; with no no-argument
     * constructor, Jackson cannot build this type from JSON without further configuration.
     */
    public SearchPara(String question, String limitKey, String sortKey, String sortType, String group, int pageIndex, int pageSize){
        setQuestion(question);
        setLimitKey(limitKey);
        setSortKey(sortKey);
        setSortType(sortType);
        setGroup(group);
        setPageIndex(pageIndex);
        setPageSize(pageSize);
    }
}
