package org.dranonix.tinymvc;

/**
 * Controller必须实现的接口，如果想使用自定义的ActionContext，
 * 需要在实现类中重写方法即可。
 * 
 * @see ActionContext
 * @see ActionContextFactory
 */
public interface IController {
	
	/**
	 * 获取当前Action的上下文对象
	 * @return Action上下文对象
	 */
	public ActionContext getActionContext();
	
	/**
	 * 设置当前Action的上下文对象
	 * @param actionContext Action上下文对象
	 */
	public void setActionContext(ActionContext actionContext);
}
