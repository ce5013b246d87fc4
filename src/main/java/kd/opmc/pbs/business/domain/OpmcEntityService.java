/*
 * Gives domain services a single entry point to ORM operations on one entity. Every method
 * forwards its arguments unchanged to the helper returned by getServiceHelper() and returns the
 * helper's result as is. Subclasses supply that helper, and with it the default entity that
 * overloads without an entityName act on; overloads that take entityName reach other entities
 * through the same helper. The class holds no state, and getServiceHelper() is called afresh for
 * every operation, so a subclass may return a shared helper or a new one each time. All argument
 * checks, transactions and permission handling belong to the helper, none to this class.
 */
package kd.opmc.pbs.business.domain;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 服务领域封装
 *
 * @see HRBaseServiceHelper
 */
@SdkPublic(scriptName = "绩效领域ORM实体服务类")
public abstract class OpmcEntityService {

	/**
	 * 获取服务帮助类实例
	 *
	 * @return
	 */
	protected abstract HRBaseServiceHelper getServiceHelper();

	/**
	 * 生成空实体单据体行
	 *
	 * @param entryEntity
	 *            单据体标识
	 * @return
	 */
	public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
		// The entry row is built from the helper's own entity, so entryEntity must name an entry
		// of that entity.
		return getServiceHelper().generateEmptyEntryDynamicObject(entryEntity);
	}
	
	/**
	 * <p>生成跨实体调用的空实体单据体行
	 *
	 * @param entityName
	 *            实体
	 * @param entryEntity
	 *            单据体标识
	 * @return
	 */
	public DynamicObject generateEmptyEntryDynamicObject(String entityName, String entryEntity) {
		// entityName replaces the helper's default entity, so the new row can belong to an entity
		// other than this service's own.
		return getServiceHelper().generateEmptyEntryDynamicObject(entityName, entryEntity);
	}

	/**
	 * 生成空实体单据体集合
	 *
	 * @param dy
	 *            单据内容
	 * @param entryEntity
	 *            单据体标识
	 * @return
	 */
	public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dy, String entryEntity) {
		// dy supplies the parent object the empty entry collection is created for.
		return getServiceHelper().generateEmptyEntryCollection(dy, entryEntity);
	}

	/**
	 * 生成空实体
	 *
	 * @return
	 */
	public DynamicObject generateEmptyDynamicObject() {
		// Takes no argument, so which entity the blank object belongs to is decided entirely by
		// the subclass's getServiceHelper().
		return getServiceHelper().generateEmptyDynamicObject();
	}

	/**
	 * 根据实体标识生成空实体
	 *
	 * @param entityName
	 * @return
	 */
	public DynamicObject generateEmptyDynamicObject(String entityName) {
		// This is the same as the no-argument form but for a named entity, which lets a service
		// create objects outside its own entity.
		return getServiceHelper().generateEmptyDynamicObject(entityName);
	}

	/**
	 * 复制一份ID相同的
	 *
	 * @param pk
	 *            读取ID
	 * @param selectProperties
	 *            选择字段（可为null）
	 * @return
	 */
	public DynamicObject generateDynamicObject(Object pk, String selectProperties) {
		// A null selectProperties is allowed by the parameter contract and is forwarded as null
		// without any substitution.
		return getServiceHelper().generateDynamicObject(pk, selectProperties);
	}

	/**
	 * 根据读取出的实体生成新实体
	 *
	 * @param dobj
	 *            读取出的实体
	 * @param selectProperties
	 *            选择字段（可为null）
	 * @return
	 */
	public DynamicObject generateDynamicObject(DynamicObject dobj, String selectProperties) {
		// Starts from an object the caller has already loaded instead of a pk, so no id lookup is
		// requested at this level.
		return getServiceHelper().generateDynamicObject(dobj, selectProperties);
	}

	/**
	 * 清空源框架限制，可以根据读取出的实体生成其他实体
	 *
	 * @param entityName
	 * @param dobj
	 * @param selectProperties
	 * @return
	 */
	public DynamicObject generateDynamicObject(String entityName, DynamicObject dobj, String selectProperties) {
		// The arguments are ordered entityName, then source object, then field list, unlike
		// queryOne, which puts the field list first.
		return getServiceHelper().generateDynamicObject(entityName, dobj, selectProperties);
	}

	/**
	 * 清空源框架限制，可以根据PK读取生成其他实体
	 *
	 * @param entityName
	 * @param pk
	 * @param selectProperties
	 * @return
	 */
	public DynamicObject generateDynamicObject(String entityName, Object pk, String selectProperties) {
		// A DynamicObject passed as the second argument binds to the previous overload, because
		// Java picks the more specific parameter type; cast it to Object only when pk semantics
		// are really wanted.
		return getServiceHelper().generateDynamicObject(entityName, pk, selectProperties);
	}

	/**
	 * 单个更新操作，该接口会触发业务规则中影响实体的回顾（因为根据实体的差异性才能判断属性值是否真正的发生了变化）
	 * <ul>
	 * <li>在执行此操作前，该实体操作的其他插入/更新/删除将被忽略
	 * <li>该方法返回唯一标识，注意与SDK中不统一，传入网关为LIST
	 * </ul>
	 *
	 * <p>
	 *
	 * @see <a href="#update">update</a>
	 * @see <a href="#updateDatas">updateDatas</a>
	 * @see <a href="#updateDataOne">updateDataOne</a>
	 * @param dobj
	 *            实体
	 * @return
	 */
	public Object updateOne(DynamicObject dobj) {
		// Returns the helper's identifier as a plain Object, so callers must cast it to the id
		// type they expect.
		return getServiceHelper().updateOne(dobj);
	}

	/**
	 * 批量更新操作
	 * <p>
	 * <ul>
	 * <li>该接口操作不会触发业务规则中影响实体的回顾
	 * <li>开发时用户应自主对实体变化进行判断，避免不必要的保存操作（该操作只针对实体类型唯一，例如不能为转岗信息/异动信息实体用该方法）
	 * <li>该方法返回唯一标识，注意与SDK中不统一，传入网关为LIST
	 * </ul>
	 *
	 * <p>
	 *
	 * @see <a href="#updateOne">updateOne</a>
	 * @see <a href="#updateDatas">updateDatas</a>
	 * @see <a href="#updateDataOne">updateDataOne</a>
	 * @param dobjs
	 *            实体列表
	 * @return
	 */
	public Object[] update(DynamicObject[] dobjs) {
		// The order and length of the returned array relative to dobjs are whatever the helper
		// produces.
		return getServiceHelper().update(dobjs);
	}

	/**
	 * 批量更新操作
	 * <p>
	 * <ul>
	 * <li>该接口会触发业务规则中影响实体的回顾，会根据实体的增量变化判断属性是否变化，建议用来只修改状态字段
	 * <li>在执行此操作前，该实体操作的其他插入/更新/删除将被忽略
	 * <li>该方法不返回唯一标识
	 * </ul>
	 *
	 * <p>
	 *
	 * @see <a href="#updateOne">updateOne</a>
	 * @see <a href="#update">update</a>
	 * @see <a href="#updateDataOne">updateDataOne</a>
	 * @param dobjs
	 *            实体列表
	 */
	public void updateDatas(DynamicObject[] dobjs) {
		// Returns nothing, so callers that need identifiers back should use update or updateOne
		// instead.
		getServiceHelper().updateDatas(dobjs);
	}

	/**
	 * 单个更新操作（SDK）
	 * <p>
	 * <ul>
	 * <li>该方法不返回唯一标识
	 * <li>在执行此操作前，该实体操作的其他插入/更新/删除将被忽略
	 * <li>该接口不会触发业务规则中影响实体的回顾操作
	 * </ul>
	 *
	 * <p>
	 *
	 * @see <a href="#updateOne">updateOne</a>
	 * @see <a href="#update">update</a>
	 * @see <a href="#updateDatas">updateDatas</a>
	 * @param dobj
	 *            实体
	 */
	public void updateDataOne(DynamicObject dobj) {
		// Single-object counterpart of updateDatas; it also returns nothing.
		getServiceHelper().updateDataOne(dobj);
	}

	/**
	 * 根据唯一标识查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li> 依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li> 性能较差，仅用于操作重要数据如转岗等信息
	 * <li> 不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param pk
	 * @return
	 */
	public DynamicObject queryOne(Object pk) {
		// No null check happens here, so a pk that matches nothing produces whatever the helper
		// returns for a miss.
		return getServiceHelper().queryOne(pk);
	}

	/**
	 * 根据唯一标识和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li> 依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li> 性能较差，仅用于操作重要数据如转岗等信息
	 * <li> 不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectProperties
	 * @param pk
	 * @return
	 */
	public DynamicObject queryOne(String selectProperties, Object pk) {
		// selectProperties comes before pk here, the reverse of the generateDynamicObject
		// parameter order.
		return getServiceHelper().queryOne(selectProperties, pk);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li> 如果使用分割因子过滤，依赖元数据分割因子进行分表查询，进行优化。如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li> 性能较差，仅用于操作重要数据如转岗等信息
	 * <li> 不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectProperties
	 * @param filter
	 * @return
	 */
	public DynamicObject queryOne(String selectProperties, QFilter filter) {
		// Accepts a single QFilter; the array overloads are needed to combine several conditions.
		return getServiceHelper().queryOne(selectProperties, filter);
	}

	/**
	 * 根据条件查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li> 如果使用分割因子过滤，依赖元数据分割因子进行分表查询，进行优化。如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li> 性能较差，仅用于操作重要数据如转岗等信息
	 * <li> 不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param filters
	 * @return
	 */
	public DynamicObject queryOne(QFilter[] filters) {
		// No field list is passed, so which fields are filled in is decided by the helper.
		return getServiceHelper().queryOne(filters);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectProperties
	 * @param filters
	 * @return
	 */
	public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
		// An empty filters array is forwarded as is; this class adds no default condition.
		return getServiceHelper().queryOne(selectProperties, filters);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectProperties
	 * @param filters
	 * @param order
	 * @return
	 */
	public DynamicObject queryOne(String selectProperties, QFilter[] filters, String order) {
		// The order string is passed through verbatim, and this class never parses or checks it.
		return getServiceHelper().queryOne(selectProperties, filters, order);
	}

	/**
	 * 根据PK和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li>通过分录标记TwoPhaseLoad加载单据体，性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectProperties
	 * @param pk
	 * @return
	 */
	public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
		// This is the queryOriginal family, a separate helper call from queryOne with the same
		// argument shapes.
		return getServiceHelper().queryOriginalOne(selectProperties, pk);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li>通过分录标记TwoPhaseLoad加载单据体，性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectProperties
	 * @param filter
	 * @return
	 */
	public DynamicObject queryOriginalOne(String selectProperties, QFilter filter) {
		// Single-filter form of queryOriginalOne; the argument is handed over without wrapping it
		// in an array.
		return getServiceHelper().queryOriginalOne(selectProperties, filter);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主查询结果中找相匹配的 同时会在主表进行查询
	 * <li>通过分录标记TwoPhaseLoad加载单据体，性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectFields
	 * @param filters
	 * @return
	 */
	public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
		// The parameter is named selectFields rather than selectProperties, but it is forwarded in
		// the same position.
		return getServiceHelper().queryOriginalOne(selectFields, filters);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主查询结果中找相匹配的 同时会在主表进行查询
	 * <li>通过分录标记TwoPhaseLoad加载单据体，性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectFields
	 * @param filters
	 * @param orderBys
	 * @return
	 */
	public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBys) {
		// Adds an orderBys string to the previous overload; both strings travel to the helper
		// untouched.
		return getServiceHelper().queryOriginalOne(selectFields, filters, orderBys);
	}
	
	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主查询结果中找相匹配的 同时会在主表进行查询
	 * <li>通过分录标记TwoPhaseLoad加载单据体，性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectFields
	 * @param filters
	 * @return
	 */
	public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
		// Returns a DynamicObjectCollection, unlike queryOriginalArray below, which returns an
		// array for the same inputs.
		return getServiceHelper().queryOriginalCollection(selectFields, filters);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主查询结果中找相匹配的 同时会在主表进行查询
	 * <li>通过分录标记TwoPhaseLoad加载单据体，性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectFields
	 * @param filters
	 * @return
	 */
	public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
		// Array-returning counterpart of queryOriginalCollection with the same selectFields and
		// filters.
		return getServiceHelper().queryOriginalArray(selectFields, filters);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主查询结果中找相匹配的 同时会在主表进行查询
	 * <li>通过分录标记TwoPhaseLoad加载单据体，性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectFields
	 * @param filters
	 * @param orderBys
	 * @return
	 */
	public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBys) {
		// Ordered array variant; switching to queryOriginalCollection changes only the container
		// type that is returned.
		return getServiceHelper().queryOriginalArray(selectFields, filters, orderBys);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主查询结果中找相匹配的 同时会在主表进行查询
	 * <li>通过分录标记TwoPhaseLoad加载单据体，性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectFields
	 * @param filters
	 * @param orderBys
	 * @return
	 */
	public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBys) {
		// Ordered collection variant, mirroring the three-argument queryOriginalArray above.
		return getServiceHelper().queryOriginalCollection(selectFields, filters, orderBys);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param filters
	 * @return
	 */
	public DynamicObject[] query(QFilter[] filters) {
		// Only filters are given, so both the field selection and the ordering are left to the
		// helper.
		return getServiceHelper().query(filters);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectProperties
	 * @param filters
	 * @return
	 */
	@SdkDeprecated
	public DynamicObject[] query(String selectProperties, QFilter[] filters) {
		// Carries SdkDeprecated; the four-argument query overload accepts the same inputs plus
		// orderby and top.
		return getServiceHelper().query(selectProperties, filters);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>如果使用分割因子过滤，依赖元数据分割因子进行分表查询，进行优化。如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param orderBys
	 * @param filters
	 * @return
	 */
	@SdkDeprecated
	public DynamicObject[] query(QFilter[] filters, String orderBys) {
		// Also carries SdkDeprecated; query with selectProperties, filters and orderBys covers the
		// same case with an explicit field list.
		return getServiceHelper().query(filters, orderBys);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>如果使用分割因子过滤，依赖元数据分割因子进行分表查询，进行优化。如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectProperties
	 * @param filters
	 * @param orderBys
	 * @return
	 */
	public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
		// Three-argument query without a row cap; use the next overload to limit how many records
		// come back.
		return getServiceHelper().query(selectProperties, filters, orderBys);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>如果使用分割因子过滤，依赖元数据分割因子进行分表查询，进行优化。如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectProperties
	 * @param filters
	 * @param orderby
	 * @param top
	 * @return
	 */
	public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderby, int top) {
		// top is an int passed unchanged, so the meaning of zero or negative values is left to the
		// helper.
		return getServiceHelper().query(selectProperties, filters, orderby, top);
	}

	/**
	 * 根据条件和选择字段查询保存提交事务的实体
	 * <p>
	 * <ul>
	 * <li>如果使用分割因子过滤，依赖元数据分割因子进行分表查询，进行优化。如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param selectFields
	 * @param filters
	 * @param orderBys
	 * @param isLimitCount
	 * @param start
	 * @param limit
	 * @return
	 */
	public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBys,
			boolean isLimitCount, int start, int limit) {
		// The six arguments are forwarded positionally, and isLimitCount, start and limit stay
		// together in that order, so any change to this signature must keep the helper call
		// aligned.
		return getServiceHelper().queryMultiEntityDataSet(selectFields, filters, orderBys, isLimitCount, start, limit);
	}

	/**
	 * 根据算法标识查询数据集
	 *
	 * @param algoKey  算法标识
	 * @param fields 查询字段
	 * @return
	 */
	public DataSet queryDataSet(String algoKey, String fields) {
		// Returns the helper's DataSet as is; with no filters passed, this call adds no condition
		// of its own.
		return getServiceHelper().queryDataSet(algoKey, fields);
	}

	/**
	 * 根据算法标识查询数据集
	 *
	 * @param algoKey  算法标识
	 * @param fields 查询字段
	 * @param orderBys 排序条件
	 * @return
	 */
	public DataSet queryDataSet(String algoKey, String fields, String orderBys) {
		// Adds an ordering to the two-argument form; the filter set is still empty at this level.
		return getServiceHelper().queryDataSet(algoKey, fields, orderBys);
	}
	
	/**
	 * 根据算法标识查询数据集
	 *
	 * @param algoKey  算法标识
	 * @param fields 查询字段
	 * @param filters 过滤条件
	 * @return
	 */
	public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
		// Filtered form without ordering; the helper's result is returned unchanged.
		return getServiceHelper().queryDataSet(algoKey, fields, filters);
	}
	
	/**
	 * 根据算法标识查询数据集
	 *
	 * @param algoKey  算法标识
	 * @param fields 查询字段
	 * @param filters 过滤条件
	 * @param orderBys 排序条件
	 * @return
	 */
	public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBys) {
		// This is the most complete queryDataSet overload; the three shorter forms differ only by
		// omitting filters or orderBys.
		return getServiceHelper().queryDataSet(algoKey, fields, filters, orderBys);
	}

	/**
	 * 根据唯一标识判断数据在该实体是否存在
	 * <p>
	 * <ul>
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param pk
	 * @return
	 */
	public boolean isExists(Object pk) {
		// Returns the helper's boolean directly, so a missing record and a lookup failure are told
		// apart only by the helper.
		return getServiceHelper().isExists(pk);
	}

	/**
	 * 根据条件判断数据在该实体是否存在
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主表进行查询 <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param filter
	 * @return
	 */
	public boolean isExists(QFilter filter) {
		// Single-filter existence check, forwarded without any extra condition.
		return getServiceHelper().isExists(filter);
	}

	/**
	 * 根据条件判断数据在该实体是否存在
	 * <p>
	 * <ul>
	 * <li>依赖元数据分割因子进行分表查询，如果查询不到结果或者要跨表查询时，会在主表进行查询
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param filters
	 * @return
	 */
	public boolean isExists(QFilter[] filters) {
		// Array form of isExists; the filters are combined only by the helper.
		return getServiceHelper().isExists(filters);
	}

	/**
	 * 删除数据
	 * <p>
	 * <ul>
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param pk
	 */
	public void deleteOne(Object pk) {
		// The delete happens as soon as the helper call returns, and nothing here asks for
		// confirmation or checks pk first.
		getServiceHelper().deleteOne(pk);
	}

	/**
	 * 删除数据
	 * <p>
	 * <ul>
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param pks
	 */
	public void delete(Object[] pks) {
		// Multi-pk delete; an empty array is passed through rather than skipped.
		getServiceHelper().delete(pks);
	}

	/**
	 * 根据过滤条件删除实体数据
	 * <p>
	 * <ul>
	 * <li>表格等实体会根据分割因子进行，提高查询速度。
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param filters
	 * @return
	 */
	@SdkDeprecated
	public int deleteByFilter(QFilter[] filters) {
		// Returns the int count from the helper and carries SdkDeprecated, unlike the pk-based
		// delete methods, which return nothing.
		return getServiceHelper().deleteByFilter(filters);
	}

	/**
	 * 单个保存操作，该接口会触发业务规则中影响实体的回顾（因为根据实体的差异性才能判断属性值是否真正的发生了变化）
	 * <ul>
	 * <li>在执行此操作前，该实体操作的其他插入/更新/删除将被忽略
	 * <li>该方法返回唯一标识，注意与SDK中不统一，传入网关为LIST
	 * </ul>
	 *
	 * <p>
	 *
	 * @param dobj
	 *            实体
	 * @return
	 */
	public Object saveOne(DynamicObject dobj) {
		// saveOne returns one identifier as Object, the same shape as updateOne.
		return getServiceHelper().saveOne(dobj);
	}

	/**
	 * 批量保存操作
	 * <p>
	 * <ul>
	 * <li>该接口不会触发业务规则中影响实体的回顾操作
	 * <li>开发时用户应自主对实体变化进行判断，避免不必要的保存操作（该操作只针对实体类型唯一，例如不能为转岗信息/异动信息实体用该方法）
	 * <li>该方法返回唯一标识，注意与SDK中不统一，传入网关为LIST
	 * </ul>
	 *
	 * <p>
	 *
	 * @param dobjs
	 *            实体列表
	 * @return
	 */
	public Object[] save(DynamicObject[] dobjs) {
		// Array save; it returns an identifier array just as update does for updates.
		return getServiceHelper().save(dobjs);
	}

	/**
	 * 批量保存操作
	 * <p>
	 * <ul>
	 * <li>该接口不会触发业务规则中影响实体的回顾操作
	 * <li>开发时用户应自主对实体变化进行判断，避免不必要的保存操作（该操作只针对实体类型唯一，例如不能为转岗信息/异动信息实体用该方法）
	 * <li>该方法返回唯一标识，注意与SDK中不统一，传入网关为LIST
	 * </ul>
	 *
	 * <p>
	 *
	 * @param dobjColl
	 *            实体列表集合
	 * @return
	 */
	public Object[] save(DynamicObjectCollection dobjColl) {
		// Accepts a DynamicObjectCollection instead of an array, so callers holding entry-style
		// collections need no conversion.
		return getServiceHelper().save(dobjColl);
	}

	/**
	 * 根据查询条件查询符合条件的实体数据的个数
	 * <p>
	 * <ul>
	 * <li>表格等实体会根据分割因子进行，提高查询速度。
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>不会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param entityName
	 * @param filters
	 * @return
	 */
	public int count(String entityName, QFilter[] filters) {
		// entityName is required here, so the count can target any entity and not only the
		// helper's default one.
		return getServiceHelper().count(entityName, filters);
	}

	/**
	 * 根据条件加载实体数组
	 * <p>
	 * <ul>
	 * <li>表格等实体会根据分割因子进行，提高查询速度。
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param filters
	 * @return
	 */
	public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
		// Filter-based load on the helper's own entity, returning an array.
		return getServiceHelper().loadDynamicObjectArray(filters);
	}

	/**
	 * 根据条件加载实体数组
	 * <p>
	 * <ul>
	 * <li>表格等实体会根据分割因子进行，提高查询速度。
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param entityName
	 * @param filters
	 * @return
	 */
	public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
		// Same as the previous method but for the named entity; note that count takes entityName
		// in the same first position.
		return getServiceHelper().loadDynamicObjectArray(entityName, filters);
	}

	/**
	 * 根据条件加载实体
	 * <p>
	 * <ul>
	 * <li>表格等实体会根据分割因子进行，提高查询速度。
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>会触发数据权限机制，加载当前用户获取数据有权限的第一条数据
	 * </ul>
	 *
	 * <p>
	 *
	 * @param filter
	 * @return DynamicObject
	 */
	public DynamicObject loadDynamicObject(QFilter filter) {
		// The javadoc says only the first record the current user may see is returned; this class
		// adds no ordering that would decide which record that is.
		return getServiceHelper().loadDynamicObject(filter);
	}

	/**
	 * 根据条件加载实体
	 * <p>
	 * <ul>
	 * <li>表格等实体会根据分割因子进行，提高查询速度。
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>会触发数据权限机制，加载当前用户获取数据有权限的第一条数据
	 * </ul>
	 *
	 * <p>
	 *
	 * @param filters
	 * @return DynamicObject
	 */
	public DynamicObject loadDynamicObject(QFilter[] filters) {
		// Array-filter form of loadDynamicObject, forwarded unchanged.
		return getServiceHelper().loadDynamicObject(filters);
	}

	/**
	 * 根据pk加载实体
	 * <p>
	 * <ul>
	 * <li>表格等实体会根据分割因子进行，提高查询速度。
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @see #loadDynamicObject(QFilter)
	 * @param pk
	 * @return DynamicObject
	 */
	public DynamicObject loadSingle(Object pk) {
		// Loads by pk on the helper's entity; a pk that matches nothing yields whatever the helper
		// returns.
		return  getServiceHelper().loadSingle(pk);
	}

	/**
	 * 根据pk加载实体
	 * <p>
	 * <ul>
	 * <li>表格等实体会根据分割因子进行，提高查询速度。
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @see #loadDynamicObject(QFilter)
	 * @param entityName
	 * @param pk
	 * @return DynamicObject
	 */
	public DynamicObject loadSingle(String entityName, Object pk) {
		// Cross-entity pk load, with the entity named first and the pk second.
		return  getServiceHelper().loadSingle(entityName, pk);
	}


	/**
	 * 根据pk数组加载实体数组
	 * <p>
	 * <ul>
	 * <li>表格等实体会根据分割因子进行，提高查询速度。
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param pkArray
	 * @return DynamicObject[]
	 */
	@SdkDeprecated
	public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
		// Carries SdkDeprecated; loadDynamicObjectArray with an entity name and pkArray is the
		// variant that names the entity explicitly.
		return getServiceHelper().loadDynamicObjectArray(pkArray);
	}

	/**
	 * 根据实体标识和pk数组加载实体数组
	 * <p>
	 * <ul>
	 * <li>表格等实体会根据分割因子进行，提高查询速度。
	 * <li>性能较差，仅用于操作重要数据如转岗等信息
	 * <li>会触发数据权限机制
	 * </ul>
	 *
	 * <p>
	 *
	 * @param entityName
	 * @param pkArray
	 * @return DynamicObject[]
	 */
	public DynamicObject[] loadDynamicObjectArray(String entityName, Object[] pkArray) {
		// pkArray is forwarded as is, so duplicate or null keys reach the helper unfiltered.
		return  getServiceHelper().loadDynamicObjectArray(entityName, pkArray);
	}

}
