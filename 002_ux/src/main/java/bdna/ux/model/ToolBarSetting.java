/*
 * Settings of one toolbar entry, mapped to the JSON keys Id, Name, Order, Count, IsActive and
 * IsShow.
 */
package bdna.ux.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class ToolBarSetting {
	 /**
	  * Id and Name have no setters; Jackson fills them through the annotated private fields.
	  */
	 @JsonProperty("Id")
	 private int id;
	 
	 public int getId(){
		 return this.id;
	 }
	 
	 @JsonProperty("Name")
	 private String name;
	 
	 public String getName(){
		 return this.name;
	 }
	 
	 @JsonProperty("Order")
	 private int order;
	
	 public void setOrder(int value){
		 this.order = value;
	 }
	 
	 public int getOrder(){
		 return this.order;
	 }
	 
	 @JsonProperty("Count")
	 private int count;
	
	 public void setCount(int value){
		 this.count = value;
	 }
	 
	 public int getCount(){
		 return this.count;
	 }
	 
	 /**
	  * Boolean wrappers rather than boolean, so a missing flag stays null instead of false.
	  */
	 @JsonProperty("IsActive")
	 private Boolean isActive;
	
	 public void setIsActive(Boolean value){
		 this.isActive = value;
	 }
	 
	 public Boolean getIsActive(){
		 return this.isActive;
	 }
	 
	 @JsonProperty("IsShow")
	 private Boolean isShow;
	
	 public void setIsShow(Boolean value){
		 this.isShow = value;
	 }
	 
	 public Boolean getIsShow(){
		 return this.isShow;
	 }
}
