/*
 * Holds one page of list results with a total count. setList accepts a list whose items may be raw
 * fastjson JSONObjects and rebuilds each one as the element type named by the concrete subclass's
 * generic parameter. A list of any other items is stored as it is.
 */
package cn.dorneza.all.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class IListEntity<T> extends HttpStatus{
	private int Count;

	public int getCount(){
		return Count;
	}
	public void setCount(int count){
		Count=count;
	}
	
	private ArrayList<T> List = new ArrayList<T>();
	public ArrayList<T> getList() {
		return List;
	}
	

	// 取子类声明的第一个泛型参数类型
	private Type getItemType(Class<?> clazz){
		Type t= clazz.getGenericSuperclass();
		// This only works when the runtime class directly extends a parameterized IListEntity, as
		// in X extends IListEntity<Item>. A plain IListEntity instance has HttpStatus as its
		// generic superclass, so the cast throws, and the catch below only prints the exception.
		return ((ParameterizedType)t).getActualTypeArguments()[0];
	}
	public void setList(ArrayList<T> StrList) {
		try {
			// A null or empty argument leaves the current list unchanged.
			if (StrList != null && StrList.size() > 0) {
				// Only the first element is checked, and the loop then casts every element to
				// JSONObject.
				if(StrList.get(0) instanceof JSONObject){
					Type t=getItemType(this.getClass());
					
					for (T jsobj : StrList) {
						JSONObject js = (JSONObject) jsobj;
						T obj = JSON.parseObject(js.toJSONString(), t);
						// Converted items are appended to the existing list, so repeated calls
						// accumulate items.
						List.add(obj);
					}
				}
				else{
					// Here the caller's list object itself becomes the field.
					this.List=StrList;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
