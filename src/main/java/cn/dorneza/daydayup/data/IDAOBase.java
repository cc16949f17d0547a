package cn.dorneza.daydayup.data;

import android.database.Cursor;

import java.io.Serializable;
import java.util.List;

/**
 * 
* 类名: IDAOBase.java </br>
* 描述：基础数据库操作类
 */
public interface IDAOBase<T, PK extends Serializable> {

	/**
	 * A file name, not a table name; it names an XML resource, separate from the key constants
	 * below.
	 */
	public static final String	TABLE_NAME_MAP				= "TABLE_NAME_MAP.xml";
	/**
	 * Interface fields are implicitly public static final and shared by every implementation. The
	 * key text, including its spelling, must match wherever it is read.
	 */
	public static final String	TABLE_PRIMARYKEY_AUTOINCREAMENT	= "primaryKeyAutoIncreament";
	public static final String	TABLE_PRIMARYKEY_NAME			= "primaryKeyName";

	/**
	 * 
	 * 方法描述：保存一个对象
	 * 
	 * @param element
	 * @return boolean
	 * @throws Exception
	 */
	boolean save(final T element) throws Exception;

	/**
	 * 
	 * 方法描述：批量保存对象
	 * 
	 * @param elementlist
	 * @throws Exception
	 */
	boolean save(final List<T> elementlist) throws Exception;


	/**
	 * 
	 * 方法描述：删除一个或者多个对象
	 * 
	 * @param ids
	 *            对象id
	 * @throws Exception
	 */
	void remove(final PK... ids) throws Exception;

	/**
	 * 
	 * 方法描述：执行SQL语句
	 * 
	 * @param sql
	 * @throws Exception
	 */
	void execSql(final String sql) throws Exception;

	/**
	 * 
	 * 方法描述：删除一个对象
	 * 
	 * @param element
	 * @throws Exception
	 */
	void remove(final T element) throws Exception;

	/**
	 * 
	 * 方法描述：清空表
	 * 
	 * @throws Exception
	 */
	void removeAll() throws Exception;

	/**
	 * 
	 * 方法描述：查询一个或者多个对象
	 * 
	 * @param ids
	 *            对象的id主键
	 * @return List<T>
	 * @throws Exception
	 */
	List<T> find(final PK... ids) throws Exception;

	/**
	 * 
	 * 方法描述：查询符合条件的所有对象 <br/>
	 * <br/>
	 * 实例如下：<br/>
	 * String where = "user_id="+user_id+" and user_resume_name like %"
	 * +moudule_tag+"%"+user_resume_tag; <br/>
	 * <br/>
	 * String sql_where = where+ " order by " + orderbycule + " limit " + offset
	 * + " ," + end;
	 * 
	 * @param sql_where
	 *            查询条件
	 * @return List<T>
	 * @throws Exception
	 */
	List<T> find(final String sql_where) throws Exception;

	/**
	 * 
	 * 方法描述：查询对象Cursor <br/>
	 * <br/>
	 * 实例如下：<br/>
	 * StringBuffer where = new StringBuffer(); <br/>
	 * where.append("user_id="+user_id); <br/>
	 * where.append(" and user_resume_name like %"+moudule_tag+"%" +
	 * user_resume_tag); <br/>
	 * where.append(" order by "+orderbycule);
	 * 
	 * @param sql_where
	 *            查询语句
	 * @return Cursor
	 * @throws Exception
	 */
	Cursor findRecord(final String sql_where) throws Exception;

	/**
	 * 
	 * 方法描述：查找一个对象
	 * 
	 * @param id
	 * @return T
	 * @throws Exception
	 */
	T findSingleByID(final PK id) throws Exception;

	/**
	 * Like find(String), this takes raw where text with no argument array, so values must already
	 * be quoted inside the string.
	 */
	T findSingle(final String where) throws Exception;

	/**
	 * 
	 * 方法描述：修改一个对象数据到表中
	 * 
	 * @param element
	 * @throws Exception
	 */
	void update(final T element) throws Exception;

	/**
	 * 
	 * 方法描述：更新数据到表中
	 * 
	 * @param elementList
	 * @throws Exception
	 */
	void update(final List<T> elementList) throws Exception;

	/**
	 * @param distinct
	 *            是否去掉重复列
	 * @param table
	 *            要查询的表
	 * @param columns
	 *            查询列数组
	 * @param selection
	 *            条件语句，"字段名 ?"
	 * @param selectionArgs
	 *            选择值，填充条件语句中的"?"
	 * @param groupBy
	 *            分组语句
	 * @param having
	 *            分组筛选条件
	 * @param orderBy
	 *            排序语句
	 * @param limit
	 *            约束条件
	 */
	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
			throws Exception;

	/**
	 * @param table
	 *            要查询的表
	 * @param columns
	 *            查询列数组
	 * @param selection
	 *            条件语句，"字段名 ?"
	 * @param selectionArgs
	 *            选择值，填充条件语句中的"?"
	 * @param groupBy
	 *            分组语句
	 * @param having
	 *            分组筛选条件
	 * @param orderBy
	 *            排序语句
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) throws Exception;

	/**
	 * @param table
	 *            要查询的表
	 * @param columns
	 *            查询列数组
	 * @param selection
	 *            条件语句，"字段名 ?"
	 * @param selectionArgs
	 *            选择值，填充条件语句中的"?"
	 * @param groupBy
	 *            分组语句
	 * @param having
	 *            分组筛选条件
	 * @param orderBy
	 *            排序语句
	 * @param limit
	 *            约束条件
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) throws Exception;

}
