/*
 * Builds the runner objects used for resource check-out, check-in, CR mapping, quality checks and
 * deployment, choosing each runner's concrete class at run time. Each getter asks CodeService for
 * a class name under the group CLASS_DEPLOY_RUN and a getter-specific key, uses the built-in class
 * when that lookup yields null, and then instantiates the class by reflection. Runners that work
 * on one instance and task go through the two protected getObject helpers, which convert the IDs
 * to BigDecimal and call a fixed public constructor; deployment runners use a no-argument
 * constructor instead. getBuildDeployRun and the map-based getMultiBuildDeployRun read flags from
 * a HashMap to decide which getter to call. Callers reach everything through the shared object
 * from getInstance; it has no instance fields, and each call that returns a runner creates a new
 * one.
 */
package com.ellenix.cf.rt.run;

import com.ellenix.cf.rt.resources.run.AddDeleteResource;
import com.ellenix.cf.rt.resources.run.CheckIn4NotCRRun;
import com.ellenix.cf.rt.resources.run.CheckInAtServer4NotCRRun;
import com.ellenix.cf.rt.resources.run.CheckInAtServerRun;
import com.ellenix.cf.rt.resources.run.CheckInForRealRun;
import com.ellenix.cf.rt.resources.run.CheckInNewAtServer4NotCRRun;
import com.ellenix.cf.rt.resources.run.CheckInNewAtServerRun;
import com.ellenix.cf.rt.resources.run.CheckInRun;
import com.ellenix.cf.rt.resources.run.CheckOutCancelRun;
import com.ellenix.cf.rt.resources.run.CheckOutCancelStopRun;
import com.ellenix.cf.rt.resources.run.CheckOutRun;
import com.ellenix.cf.rt.resources.run.CheckOutToServerRun;
import com.ellenix.cf.rt.resources.run.CheckOutVersionToServerRun;
import com.ellenix.cf.rt.resources.run.MapCRImpactResDeleteRun;
import com.ellenix.cf.rt.resources.run.MapCRImpactResRun;
import com.ellenix.cf.rt.resources.run.MapCRRelativeResRun;
import com.ellenix.cf.rt.resources.run.MapCRResDeleteRun;
import com.ellenix.cf.rt.resources.run.MapCRResRun;
import com.ellenix.cf.rt.resources.run.MapCRResStopRun;
import com.ellenix.cf.rt.resources.run.MapExtVCSResRun;
import com.ellenix.cf.rt.resources.run.MapNotCRResRun;
import com.ellenix.cf.rt.resources.run.ResourceDiscardRun;
import com.ellenix.cf.rt.resources.run.SelectCheckOutInRun;
import com.ellenix.cf.rt.resources.run.SourceQualityChecker;
import com.ellenix.cf.rt.resources.run.VersionRollbackRun;
import com.ellenix.cf.rt.resources.run.ViewSourceRun;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.StringUtil;

import java.math.BigDecimal;
import java.util.HashMap;

import jspeed.admin.code.CodeService;

/** 
 * RunClassFactory创建并返回各种运行类.
 * 
 */
public class RunClassFactory {
    /**
     * 返回CVS版本标识.
     */
    public static final String RCS_ID = "$Id: RunClassFactory.java,v 1.32 2019/06/05 07:50:46 devuser Exp $";    
    
    /**
     * Created eagerly when the class is loaded, so getInstance needs no locking or null check; the
     * factory has no instance fields, so sharing this object between threads adds no mutable state
     * of its own.
     */
    private static RunClassFactory instance = new RunClassFactory();
    
    /**
     * 获取RunClassFactory的实例.
     * @return RunClassFactory的实例
     */
    public static RunClassFactory getInstance() {
        return instance;
    }
    
    /**
     * 获取AddDeleteResource的子类实例.
     * @return AddDeleteResource的子类实例. 
     * @throws Exception 处理异常时
     */
    public AddDeleteResource getAddDeleteResource() throws Exception {
        
        // The key RUN_ADDDEL_RES in group CLASS_DEPLOY_RUN lets a deployment supply its own class
        // by configuration; only a null result brings in the default below, and any non-null name
        // goes straight to Class.forName.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", "RUN_ADDDEL_RES");
        if (className == null) {
            className = AddDeleteResource.class.getName();
        }
        
        // Unlike the getObject-based getters, this uses the no-argument constructor and lets
        // reflection errors propagate unchanged without ExceptionHandler; a configured class that
        // is not an AddDeleteResource fails at this cast with ClassCastException.
        AddDeleteResource run = (AddDeleteResource) Class.forName(className).newInstance();
        return run;
    }
    
    /**
     * 获取实现IBuildDeployRun接口的布署子类的实例.
     * @param inHash 存放属性的HashMap
     * @return 布署类的实例
     * @throws Exception 处理异常时
     */
    public IBuildDeployRun getBuildDeployRun(HashMap inHash) throws Exception {
        
        IBuildDeployRun run = null;
        // Flags are compared with "Y".equals, so a missing key, null or any other value such as
        // "y" counts as not set. IS_ROLLBACK is tested first and takes priority: with IS_ROLLBACK
        // and IS_DEPLOY_DR both "Y", the result is a rollback runner and never the DR runner.
        if ("Y".equals(inHash.get("IS_ROLLBACK"))) {
            
            // IS_AFTER_COMPLETE is read only inside the rollback branch; when IS_ROLLBACK is not
            // "Y" it has no effect at all.
            if ("Y".equals(inHash.get("IS_AFTER_COMPLETE"))) {
                run = getInstance().getAfterCompleteRollbackDeployRun();
            }
            else {
                // Reached when IS_ROLLBACK is "Y" and IS_AFTER_COMPLETE is missing or anything
                // other than "Y".
                run = getInstance().getRollbackDeployRun();
            }
        }
        else if ("Y".equals(inHash.get("IS_DEPLOY_DR"))) {
            // Reached only when IS_ROLLBACK is not "Y"; SYS_TYPE is not consulted on this path, so
            // the DR runner is returned whatever the system type is.
            run = getInstance().getRealBuildDRDeployRun();
        }
        else {
            // With neither flag set, the runner depends on SYS_TYPE alone, and the result is null
            // for a missing or unrecognised type, so callers of getBuildDeployRun must be ready
            // for null.
            run = getBuildDeployRunBySysType(inHash.get("SYS_TYPE"));
        }
        return run;
    }
    
    /**
     * 根据系统类型SYSTEM_TYPE获取实现IBuildDeployRun接口的布署子类的实例.
     * @param sysType 系统类型：预发(S),生产(R),测试(T),故障演练坏境(X),预发并发(Q)
     * @return 布署类的实例, 其他系统类型时返回null
     * @throws Exception 处理异常时
     */
    public IBuildDeployRun getBuildDeployRunBySysType(Object sysType) throws Exception {
        
        // Each code is tested with the String literal's equals, which matches only a String of
        // exactly that value; a Character 'S' or a lower-case "s" falls through to null. The codes
        // are all different, so at most one branch can match.
        if ("S".equals(sysType)) {
            return getInstance().getStageBuildDeployRun();
        }
        if ("R".equals(sysType)) {
            return getInstance().getRealBuildDeployRun();
        }
        if ("T".equals(sysType)) {
            return getInstance().getTestBuildDeployRun();
        }
        
        if ("X".equals(sysType)) {
            return getInstance().getTest2BuildDeployRun();
        }
        if ("Q".equals(sysType)) {
            // This cast cannot fail, because "Q".equals returns true only when its argument is a
            // String.
            return getInstance().getPreStageBuildDeployRun((String) sysType);
        }
         
        // Covers null and every code other than S, R, T, X and Q; no exception is raised for an
        // unknown type.
        return null;
    }
    
    /**
     * 创建并返回映射CR运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 映射CR运行类实例
     * @throws Exception 处理异常时
     */ 
    public MapCRResRun getMapCRResRun(Object instId, Object taskId, Object userId, String locale) throws Exception {

        // Both overloads of getMapCRResRun read the same key RUN_MAP_CR, so one configured class
        // serves both and needs the four-argument constructor and the five-argument one with a
        // Boolean if both overloads are used.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", "RUN_MAP_CR");
        if (className == null) {

            className = MapCRResRun.class.getName();
        }
        
        // getObject converts instId, taskId and userId to BigDecimal before calling the
        // constructor. The cast to MapCRResRun happens here, outside getObject's try block, so a
        // configured class of the wrong type surfaces as a plain ClassCastException that never
        // reaches ExceptionHandler.
        MapCRResRun run = (MapCRResRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回映射CR运行类.可指定是否进行权限检查
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @param authCheck 是否进行权限检查
     * @return 映射CR运行类实例
     * @throws Exception 处理异常时
     */
    public MapCRResRun getMapCRResRun(Object instId, Object taskId, Object userId, String locale, boolean authCheck) 
                                                                                                throws Exception {
        
        
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", "RUN_MAP_CR");
        if (className == null) { 
            
            className = MapCRResRun.class.getName();
        }
        
        // authCheck is passed as a primitive and boxed inside getObject, so the target constructor
        // must declare java.lang.Boolean rather than boolean.
        MapCRResRun run = (MapCRResRun) getObject(className, instId, taskId, userId, locale, authCheck);
        return run;
    }

    
    /**
     * 创建并返回映射CR影响资源运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 映射CR影响资源运行类实例
     * @throws Exception 处理异常时
     */ 
    public MapCRImpactResRun getMapCRImpactResRun(Object instId, Object taskId, Object userId, String locale)  throws 
                                                                                                          Exception {

        // Key RUN_MAP_CR_IMPACT; a class configured here must expose a public constructor taking
        // three BigDecimal values and a String in that order, because getObject looks it up by
        // exact parameter types.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_MAP_CR_IMPACT");
        if (className == null) {

            className = MapCRImpactResRun.class.getName();
        }
        MapCRImpactResRun run = (MapCRImpactResRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回删除映射CR影响资源的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 删除映射CR影响资源的运行类实例
     * @throws Exception 处理异常时
     */ 
    public MapCRImpactResDeleteRun getMapCRImpactResDeleteRun(Object instId, Object taskId, Object userId,
                                                              String locale) throws Exception {

        // Key RUN_MAP_CR_IMPACT_DEL is separate from RUN_MAP_CR_IMPACT, so the delete runner can
        // be replaced without affecting the impact-mapping runner, and the other way round.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_MAP_CR_IMPACT_DEL");
        if (className == null) {

            className = MapCRImpactResDeleteRun.class.getName();
        }

        MapCRImpactResDeleteRun run = (MapCRImpactResDeleteRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回映射CR的关联资源运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 映射CR关联资源运行类实例
     * @throws Exception 处理异常时
     */ 
    public MapCRRelativeResRun getMapCRRelativeResRun(Object instId, Object taskId, Object userId, String locale) throws 
                                                                                                              Exception {

        // Key RUN_MAP_CR_RELATIVE; as in every getter here, the lookup runs on each call and
        // nothing is cached in this factory.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_MAP_CR_RELATIVE");
        if (className == null) {

            className = MapCRRelativeResRun.class.getName();
        }

        MapCRRelativeResRun run = (MapCRRelativeResRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回资源检出到服务器的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 资源检出到服务器的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckOutToServerRun getCheckOutToServerRun(Object instId, Object taskId, Object userId, String locale) throws 
                                                                                                                 Exception {

        // Key RUN_CHECKOUT_SERVER is distinct from RUN_CHECKOUT used by getCheckOutRun and from
        // RUN_CHECKOUT_VERSION_SERVER used by the version variant, so each check-out path is
        // configured on its own.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKOUT_SERVER");
        if (className == null) {

            className = CheckOutToServerRun.class.getName();
        }

        CheckOutToServerRun run = (CheckOutToServerRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回检出版本到服务器的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 检出版本到服务器的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckOutVersionToServerRun getCheckOutVersionToServerRun(Object instId, Object taskId, Object userId, 
                                                                    String locale) throws Exception {

        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKOUT_VERSION_SERVER");
        if (className == null) {

            className = CheckOutVersionToServerRun.class.getName();
        }

        // The result is cast to CheckOutVersionToServerRun, so a replacement class must extend it
        // or this line throws ClassCastException.
        CheckOutVersionToServerRun run = (CheckOutVersionToServerRun) getObject(className, instId, taskId, userId, 
                                                                                locale);
        return run;
    }

    
      
    
    /**
     * 创建并返回撤消出库的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 撤消出库的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckOutCancelRun getCheckOutCancelRun(Object instId, Object taskId, Object userId, String locale) throws 
                                                                                                              Exception {

        // Key RUN_CHECKOUTIN_CANCEL is shared by both overloads of getCheckOutCancelRun.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKOUTIN_CANCEL");
        if (className == null) {

            className = CheckOutCancelRun.class.getName();
        }

        CheckOutCancelRun run = (CheckOutCancelRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回撤消出库的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @param authCheck 是否进行权限检查
     * @return 撤消出库的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckOutCancelRun getCheckOutCancelRun(Object instId, Object taskId, Object userId, String locale, 
                                                  Boolean authCheck) throws Exception {

        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKOUTIN_CANCEL");
        if (className == null) {

            className = CheckOutCancelRun.class.getName();
        }

        // authCheck is unboxed with booleanValue, so a null Boolean throws NullPointerException
        // here, before getObject runs and outside its ExceptionHandler call.
        CheckOutCancelRun run = (CheckOutCancelRun) getObject(className, instId, taskId, userId, locale, 
                                                              authCheck.booleanValue());
        return run;
    }

    
    /**
     * 创建并返回撤消停止出库的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 撤消停止出库的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckOutCancelStopRun getCheckOutCancelStopRun(Object instId, Object taskId, Object userId, String locale) 
                                                                                            throws Exception {

        // There is no CodeService lookup here: the stop-cancel runner is always the built-in
        // CheckOutCancelStopRun and cannot be swapped by configuration.
        String className = CheckOutCancelStopRun.class.getName();

        CheckOutCancelStopRun run = (CheckOutCancelStopRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回撤消停止出库的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @param authCheck 是否进行权限检查
     * @return 撤消停止出库的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckOutCancelStopRun getCheckOutCancelStopRun(Object instId, Object taskId, Object userId, String locale, 
                                                          Boolean authCheck)
        throws Exception {

        String className = CheckOutCancelStopRun.class.getName();
        // As in the Boolean overload of getCheckOutCancelRun, authCheck is unboxed first, so a
        // null value fails with NullPointerException; the class is fixed, as in the overload
        // above.
        CheckOutCancelStopRun run = (CheckOutCancelStopRun) getObject(className, instId, taskId, userId, locale, 
                                                                      authCheck.booleanValue());
        return run;
    }

    
    /**
     * 创建并返回查看源代码的运行类.
     * @return 查看源代码的运行类实例
     * @throws Exception 处理异常时
     */ 
    public ViewSourceRun getViewSourceRun() throws Exception {

        // Key RUN_VIEW_SRC; this getter takes no IDs, so the runner is built with its public
        // no-argument constructor.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_VIEW_SRC");
        if (className == null) {

            className = ViewSourceRun.class.getName();
        }

        // Reflection failures propagate directly from here rather than being passed to
        // ExceptionHandler as in getObject.
        ViewSourceRun run = (ViewSourceRun) Class.forName(className).newInstance();
        return run;
    }

    
    /**
     * 创建并返回映射CR运行类.可删除映射的关系
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 映射CR运行类实例
     * @throws Exception 处理异常时
     */ 
    public MapCRResDeleteRun getMapCRResDeleteRun(Object instId, Object taskId, Object userId, String locale) throws 
                                                                                                              Exception {

        // Key RUN_MAP_CR_DEL is shared by both getMapCRResDeleteRun overloads, so one replacement
        // class covers both.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_MAP_CR_DEL");
        if (className == null) {

            className = MapCRResDeleteRun.class.getName();
        }

        MapCRResDeleteRun run = (MapCRResDeleteRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回映射CR运行类 .可删除映射的关系 .并支持权限检查的.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @param authCheck 是否进行权限检查
     * @return 映射CR运行类实例
     * @throws Exception 处理异常时
     */ 
    public MapCRResDeleteRun getMapCRResDeleteRun(Object instId, Object taskId, Object userId, String locale, 
                                                  boolean authCheck) throws Exception {
                                                      
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_MAP_CR_DEL");
        if (className == null) {

            className = MapCRResDeleteRun.class.getName();
        }

        // A primitive authCheck cannot be null, so unlike the Boolean-taking check-out cancel
        // getters, this path cannot fail on unboxing.
        MapCRResDeleteRun run = (MapCRResDeleteRun) getObject(className, instId, taskId, userId, locale, authCheck);
        return run;
    }

    
    /**
     * 创建并返回停止映射CR运行类 .并支持权限检查的.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @param authCheck 是否进行权限检查
     * @return 映射CR运行类实例
     * @throws Exception 处理异常时
     */ 
    public MapCRResStopRun getMapCRResStopRun(Object instId, Object taskId, Object userId, String locale, 
                                                  boolean authCheck) throws Exception {
                                                      
        // Key RUN_MAP_CR_STOP; only an authCheck-taking getter exists for this runner, so a
        // replacement class is reached only through the five-argument constructor.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_MAP_CR_STOP");
        if (className == null) {

            className = MapCRResStopRun.class.getName();
        }

        MapCRResStopRun run = (MapCRResStopRun) getObject(className, instId, taskId, userId, locale, authCheck);
        return run;
    }

    
    
    /**
     * 通过参数以反射方式创建运行类实例.
     * @param className 类名
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 运行类实例
     * @throws Exception 处理异常时
     */ 
    protected Object getObject(String className, Object instId, Object taskId, Object userId, String locale) throws 
        Exception {

        // getConstructor finds only public constructors and matches parameter types exactly, so
        // the target must declare a public constructor taking BigDecimal, BigDecimal, BigDecimal
        // and String; one taking Long or Object is not found and the call ends in
        // NoSuchMethodException.
        try {

            // The three IDs arrive as Object and are each converted by StringUtil.toBigDecimal in
            // the order instId, taskId, userId, matching the constructor's parameter order; locale
            // is passed through unchanged.
            return Class.forName(className).getConstructor(BigDecimal.class, BigDecimal.class, BigDecimal.class, 
                                                           String.class).newInstance(StringUtil.toBigDecimal(instId), 
                                                                                     StringUtil.toBigDecimal(taskId), 
                                                                                     StringUtil.toBigDecimal(userId), 
                                                                                     locale);
        } catch (Exception e) {

            // ExceptionHandler receives the caught exception itself, including any reflective
            // wrapper, before the method rethrows.
            ExceptionHandler.handleException(e);
            // When the constructor itself throws, reflection wraps that in
            // InvocationTargetException, whose cause is the constructor's own exception, so
            // callers get that inner exception as the cause of a new Exception.
            throw new Exception(e.getCause());
        }
    }

    
    /**
     * 通过参数以反射方式创建带权限检查标志的运行类实例.
     * @param className 类名
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @param authCheck 是否进行权限检查
     * @return 运行类实例
     * @throws Exception 处理异常时
     */ 
    protected Object getObject(String className, Object instId, Object taskId, Object userId, String locale, 
                               boolean authCheck) throws Exception {

        // Same lookup and error handling as the four-argument form, with a fifth parameter
        // declared as the wrapper Boolean.
        try {

            // For getConstructor, Boolean.class and boolean.class are different types, so the
            // target constructor must take the object type; the primitive is boxed with new
            // Boolean to match it.
            return Class.forName(className).getConstructor(BigDecimal.class, BigDecimal.class, BigDecimal.class, 
                                                           String.class, Boolean.class).newInstance(StringUtil.toBigDecimal(instId), 
                                                                                                    StringUtil.toBigDecimal(taskId), 
                                                                                                    StringUtil.toBigDecimal(userId), 
                                                                                                    locale, 
                                                                                                    new Boolean(authCheck));
        } catch (Exception e) {

            ExceptionHandler.handleException(e);
            throw new Exception(e.getCause());
        }
    }

    
    /**
     * 创建并返回资源检出的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 资源检出的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckOutRun getCheckOutRun(Object instId, Object taskId, Object userId, String locale) throws Exception {

        // Key RUN_CHECKOUT selects the plain check-out runner, separate from the server check-out
        // keys.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKOUT");
        if (className == null) {

            className = CheckOutRun.class.getName();
        }

        CheckOutRun run = (CheckOutRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回资源回库的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 资源回库的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckInRun getCheckInRun(Object instId, Object taskId, Object userId, String locale) throws Exception {

        // Key RUN_CHECKIN; the other check-in getters each read their own key, such as
        // RUN_CHECKIN_REAL or RUN_CHECKIN_4_NOT_CR, so replacing this class affects only
        // getCheckInRun.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKIN");
        if (className == null) {

            className = CheckInRun.class.getName();
        }

        CheckInRun run = (CheckInRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回直接回版本库的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 直接回版本库的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckInForRealRun getCheckInForRealRun(Object instId, Object taskId, Object userId, String locale) throws 
                                                                                                              Exception {

        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKIN_REAL");
        if (className == null) {

            className = CheckInForRealRun.class.getName();
        }

        CheckInForRealRun run = (CheckInForRealRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回废弃提交资源的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 废弃提交资源的运行类实例
     * @throws Exception 处理异常时
     */ 
    public ResourceDiscardRun getResourceDiscardRun(Object instId, Object taskId, Object userId, String locale) throws 
                                                                                                                Exception {

        // Key RUN_DISCARD; built through getObject, so the usual public four-argument constructor
        // is required.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_DISCARD");
        if (className == null) {

            className = ResourceDiscardRun.class.getName();
        }

        ResourceDiscardRun run = (ResourceDiscardRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回服务CR存储库提交中间件的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 服务CR存储库提交中间件的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckInAtServerRun getCheckInAtServerRun(Object instId, Object taskId, Object userId, String locale) throws 
                                                                                                              Exception {

        // Key RUN_CHECKIN_SERVER is distinct from RUN_CHECKIN_NEW_SERVER used by
        // getCheckInNewAtServerRun, so the two server check-in runners are configured separately.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKIN_SERVER");
        if (className == null) {

            className = CheckInAtServerRun.class.getName();
        }

        CheckInAtServerRun run = (CheckInAtServerRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回服务CR存储库提交中间件(不生成CR)的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 服务CR存储库提交中间件(不生成CR)的运行类实例
     * @throws Exception 处理异常时
     */ 

    public CheckInAtServer4NotCRRun getCheckInAtServer4NotCRRun(Object instId, Object taskId, Object userId, 
                                                                String locale) throws Exception {

        // Key RUN_CHECKIN_SERVER_4_NOT_CR; there is no authCheck overload for this runner, so only
        // the four-argument constructor is looked up.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKIN_SERVER_4_NOT_CR");
        if (className == null) {

            className = CheckInAtServer4NotCRRun.class.getName();
        }
        CheckInAtServer4NotCRRun run = (CheckInAtServer4NotCRRun) getObject(className, instId, taskId, userId, 
                                                                             locale);
        return run;
    }

    
    /**
     * 创建并返回服务CR提交版本库(不生成CR)的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 服务CR提交版本库(不生成CR)的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckInNewAtServer4NotCRRun getCheckInNewAtServer4NotCRRun(Object instId, Object taskId, Object userId, 
                                                                      String locale) throws Exception {

        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKIN_NEW_SERVER_4_NOT_CR");
        if (className == null) {

            className = CheckInNewAtServer4NotCRRun.class.getName();
        }

        CheckInNewAtServer4NotCRRun run = (CheckInNewAtServer4NotCRRun) getObject(className, instId, taskId, userId, 
                                                                                  locale);
        return run;
    }

    
    /**
     * 创建并返回直接回版本库(不生成CR)的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 直接回版本库(不生成CR)的运行类实例
     * @throws Exception 处理异常时
     */ 

    public CheckIn4NotCRRun getCheckIn4NotCRRun(Object instId, Object taskId, Object userId, String locale) throws 
                                                                                                            Exception {

        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKIN_4_NOT_CR");
        if (className == null) {

            className = CheckIn4NotCRRun.class.getName();
        }

        CheckIn4NotCRRun run = (CheckIn4NotCRRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

    
    /**
     * 创建并返回服务CR中间件提交版本库的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 服务CR中间件提交版本库的运行类实例
     * @throws Exception 处理异常时
     */ 
    public CheckInNewAtServerRun getCheckInNewAtServerRun(Object instId, Object taskId, Object userId, 
                                                          String locale) throws Exception {

        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_CHECKIN_NEW_SERVER");
        if (className == null) {

            className = CheckInNewAtServerRun.class.getName();
        }

        CheckInNewAtServerRun run = (CheckInNewAtServerRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }

          
    /**
     * 创建并返回布署任务列表中的多布署运行类.
     * @param deployGroupId 该组任务Id
     * @param userId 登录者ID
     * @param sysType 布署系统类型
     * @return 多布署运行类实例
     * @throws Exception 处理异常时
     */
    public MultiBuildDeployRun getMultiBuildDeployRun(Object deployGroupId, Object userId, 
                                                            Object sysType) throws Exception {
                                                                
       
        // Key RUN_MULTI_DEPLOY; this runner takes a deploy group instead of an instance and task,
        // so it is built here directly rather than through getObject, and its errors skip
        // ExceptionHandler.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_MULTI_DEPLOY");
        if (className == null) {

            className = MultiBuildDeployRun.class.getName();
        }

        // The class must have a public constructor taking BigDecimal, BigDecimal and String.
        // String.valueOf turns a null sysType into the text "null" instead of passing null, while
        // a String "R" arrives unchanged as "R".
        MultiBuildDeployRun run = (MultiBuildDeployRun) Class.forName(className)
                .getConstructor(BigDecimal.class, BigDecimal.class, String.class)
                .newInstance(StringUtil.toBigDecimal(deployGroupId),
                StringUtil.toBigDecimal(userId), String.valueOf(sysType));
        return run;
    }
    
    
    
    /**
     * 创建并返回多布署运行类, IS_ROLLBACK为Y时返回回退版本的多布署运行类.
     *
     * @param inHash 存放DEPLOY_GROUP_ID, USER_ID, SYS_TYPE, IS_ROLLBACK属性的HashMap
     * @return 多布署运行类实例
     * @throws Exception 处理异常时
     */
    public MultiBuildDeployRun getMultiBuildDeployRun(HashMap inHash) throws Exception {
           // DEPLOY_GROUP_ID and USER_ID are read and converted to BigDecimal once; both branches
           // below pass these converted values on.
           BigDecimal deployGroupId = StringUtil.toBigDecimal(inHash.get("DEPLOY_GROUP_ID"));
         BigDecimal userId = StringUtil.toBigDecimal(inHash.get("USER_ID"));
         // SYS_TYPE stays an Object here and becomes a String only through String.valueOf when a
         // runner is constructed.
         Object sysType = inHash.get("SYS_TYPE");

        MultiBuildDeployRun run = null;
        // Only the exact string "Y" selects the rollback runner; a missing IS_ROLLBACK or any
        // other value falls through to the normal multi-deploy getter.
        if ("Y".equals(inHash.get("IS_ROLLBACK"))) {
            // Key RUN_MULTI_ROLLBACK_DEPLOY is separate from RUN_MULTI_DEPLOY, so rollback and
            // normal multi-deploy runners are configured independently.
            String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN",
                    "RUN_MULTI_ROLLBACK_DEPLOY");
            if (className == null) {

                className = MultiRollbackDeployRun.class.getName();
            }
            // Uses the same public constructor shape as the normal multi-deploy runner, and casts
            // to MultiRollbackDeployRun, so a configured class must extend that type; the cast
            // result fits the MultiBuildDeployRun variable because MultiRollbackDeployRun is its
            // subtype.
            run = (MultiRollbackDeployRun) Class.forName(className)
                    .getConstructor(BigDecimal.class, BigDecimal.class, String.class)
                    .newInstance(StringUtil.toBigDecimal(deployGroupId),
                    StringUtil.toBigDecimal(userId), String.valueOf(sysType));

        } else {
            // Delegates to the three-argument overload, which performs its own RUN_MULTI_DEPLOY
            // lookup and construction.
            run = getMultiBuildDeployRun(deployGroupId, userId, sysType);
        }
        return run;
    }

    /**
     * 创建并返回正式环境布署运行类.
     * @return 正式环境布署运行类实例
     * @throws Exception 处理异常时
     */ 
    public RealBuildDeployRun getRealBuildDeployRun() throws Exception {

        // Key RUN_REAL_DEPLOY, chosen by getBuildDeployRunBySysType for system type R; deployment
        // runners like this one are built with a no-argument constructor and receive no IDs from
        // the factory.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_REAL_DEPLOY");
        if (className == null) {

            className = RealBuildDeployRun.class.getName();
        }

        RealBuildDeployRun run = (RealBuildDeployRun) Class.forName(className).newInstance();
        return run;
    }

    
    /**
     * 创建并返回正式环境回退布署运行类.
     * @return 正式环境回退布署运行类实例
     * @throws Exception 处理异常时
     */ 
    public RollbackDeployRun getRollbackDeployRun() throws Exception {

        // Key RUN_ROLLBACK_DEPLOY is also read by the four-argument getRollbackDeployRun, so both
        // overloads yield the same configured class; getBuildDeployRun reaches this one when
        // IS_ROLLBACK is "Y" and IS_AFTER_COMPLETE is not.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_ROLLBACK_DEPLOY");
        if (className == null) {

            className = RollbackDeployRun.class.getName();
        }

        RollbackDeployRun run = (RollbackDeployRun) Class.forName(className).newInstance();
        return run;
    }

    /**
     * 创建并返回正式环境回退布署Run类 , 后置
     *
     * @return 正式环境发布后完成，回版发布内布署运行类实例
     * @throws Exception 处理异常时
     */
    public AfterCompleteRollbackDeployRun getAfterCompleteRollbackDeployRun() throws Exception {

        // Key RUN_AFTER_ROLLBACK_DEPLOY; getBuildDeployRun reaches this only when IS_ROLLBACK and
        // IS_AFTER_COMPLETE are both "Y".
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN",
                "RUN_AFTER_ROLLBACK_DEPLOY");
        if (className == null) {

            className = AfterCompleteRollbackDeployRun.class.getName();
        }

        AfterCompleteRollbackDeployRun run = (AfterCompleteRollbackDeployRun) Class.forName(className).newInstance();
        return run;
    }

    
    /**
     * 创建并返回正式环境DR布署运行类.
     * @return 正式环境DR布署运行类实例
     * @throws Exception 处理异常时
     */
    public RealBuildDRDeployRun getRealBuildDRDeployRun() throws Exception {

        // Key RUN_REAL_DR_DEPLOY; getBuildDeployRun reaches this when IS_DEPLOY_DR is "Y" and
        // IS_ROLLBACK is not.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_REAL_DR_DEPLOY");
        if (className == null) {

            className = RealBuildDRDeployRun.class.getName();
        }
        
        RealBuildDRDeployRun run = (RealBuildDRDeployRun) Class.forName(className).newInstance();
        return run;
    }

    
    /**
     * 创建并返回测试环境布署运行类.
     * @return 测试环境布署运行类实例
     * @throws Exception 处理异常时
     */ 
    public TestBuildDeployRun getTestBuildDeployRun() throws Exception {

        // Key RUN_TEST_DEPLOY, chosen for system type T.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_TEST_DEPLOY");
        if (className == null) {

            className = TestBuildDeployRun.class.getName();
        }
        
        TestBuildDeployRun run = (TestBuildDeployRun) Class.forName(className).newInstance();
        return run;
    }
    
  
    
    /**
     * 创建并返回故障演练布署运行类.
     * @return 故障演练布署运行类实例
     * @throws Exception 处理异常时
     */ 
    public Test2BuildDeployRun getTest2BuildDeployRun() throws Exception {

        // Key RUN_TEST2_DEPLOY, chosen for system type X.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_TEST2_DEPLOY");
        if (className == null) {

            className = Test2BuildDeployRun.class.getName();
        }
        
        Test2BuildDeployRun run = (Test2BuildDeployRun) Class.forName(className).newInstance();
        return run;
    }
    
   
    /**
     * 创建并返回预发布布署运行类.
     * @return 预发布布署运行类实例
     * @throws Exception 处理异常时
     */
    public StageBuildDeployRun getStageBuildDeployRun() throws Exception {

        // Key RUN_STAGE_DEPLOY, chosen for system type S.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_STAGE_DEPLOY");
        if (className == null) {

            className = StageBuildDeployRun.class.getName();
        }
        
        StageBuildDeployRun run = (StageBuildDeployRun) Class.forName(className).newInstance();
        return run;
    }
    
    /**
     * 创建并返回预发并发发布布署运行类.
     * @param sysType 系统类型
     * @return 预发布布署运行类实例
     * @throws Exception 处理异常时
     */
    public PreStageBuildDeployRun getPreStageBuildDeployRun(String sysType) throws Exception {

        // Key RUN_PRE_STAGE_DEPLOY, chosen for system type Q; the configured class must be a
        // PreStageBuildDeployRun with a public no-argument constructor.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_PRE_STAGE_DEPLOY");
        if (className == null) {

            className = PreStageBuildDeployRun.class.getName();
        }
        
        PreStageBuildDeployRun run = (PreStageBuildDeployRun) Class.forName(className).newInstance();
        return run;
    }

    /**
     * 创建并返回布署回退运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 布署回退运行类实例
     * @throws Exception 处理异常时
     */ 
    public RollbackDeployRun getRollbackDeployRun(Object instId, Object taskId, Object userId, 
                                                       String locale) throws Exception {

        // Reads the same key RUN_ROLLBACK_DEPLOY as the no-argument overload and instantiates it
        // the same way, so both overloads yield the same class.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_ROLLBACK_DEPLOY");
        if (className == null) {

            className = RollbackDeployRun.class.getName();
        }
        
        RollbackDeployRun run = (RollbackDeployRun) Class.forName(className).newInstance();
        return run;
    }

    
    /**
     * 创建并返回选择出入库的运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return SelectCheckOutInRun
     * @throws Exception 处理异常时
     */
    public SelectCheckOutInRun getSelectCheckOutInRun(Object instId, Object taskId, 
                                                      Object userId, String locale) throws Exception {

        // Key RUN_ONEPATH_CHKOUTIN; built through getObject with the usual four-argument
        // constructor.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", "RUN_ONEPATH_CHKOUTIN");
        if (className == null) {

            className = SelectCheckOutInRun.class.getName();
        }
        
        SelectCheckOutInRun run = (SelectCheckOutInRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }
       
    /**
     * 创建并返回映射非CR运行类.
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 映射非CR运行类实例
     * @throws Exception 处理异常时
     */ 
    public MapNotCRResRun getMapNotCRResRun(Object instId, Object taskId, Object userId, String locale) throws Exception {
    // Key RUN_MAP_NOT_CR; its replacement class is configured apart from the RUN_MAP_CR runner.
    String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", "RUN_MAP_NOT_CR");
    if (className == null) {

    className = MapNotCRResRun.class.getName();
    }
    
    MapNotCRResRun run = (MapNotCRResRun) getObject(className, instId, taskId, userId, locale);
    return run;

    }
    
    /**
     * 获取源代码质量检查类.
     * @param inHash 输入属性hash
     * @return a SourceQualityChecker
     * @throws Exception 如果发生异常
     */
    public SourceQualityChecker getSourceQualityChecker(HashMap inHash) throws Exception {
        // Key RUN_SRC_QTY_CHECKER; unlike the other runners, the checker is given the whole input
        // map instead of separate IDs.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                "RUN_SRC_QTY_CHECKER");
        if (className == null) {
            className = SourceQualityChecker.class.getName();
        }

        SourceQualityChecker run = null;
        try {
            // getConstructor(HashMap.class) matches exactly, so the class must declare a public
            // constructor whose parameter type is HashMap; one declared with Map would not be
            // found.
            run = (SourceQualityChecker) Class.forName(className)
                    .getConstructor(HashMap.class).newInstance(inHash);
        } catch (Exception e) {
            // Failures are reported and rethrown the same way as in getObject, so a constructor
            // failure reaches the caller as the cause of a new Exception.
            ExceptionHandler.handleException(e);
            throw new Exception(e.getCause());
        }
        return run;
    }
    
    
    /**
     * 版本库回退
     * @param instId 实例ID
     * @param taskId 任务ID
     * @param userId 登录者ID
     * @param locale 语系
     * @return 版本库回退运行类实例
     * @throws Exception 处理异常时
     */ 
    public VersionRollbackRun getVersionRollbackRun(Object instId, Object taskId, Object userId, 
                                                       String locale) throws Exception {

        // Key RUN_VERION_ROLLBACK is separate from RUN_ROLLBACK_DEPLOY, so this runner and the
        // deployment rollback runner are configured independently.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", 
                                                                 "RUN_VERION_ROLLBACK");
        if (className == null) {

            className = VersionRollbackRun.class.getName();
        }
        
        VersionRollbackRun run = (VersionRollbackRun) getObject(className, instId, taskId, userId, locale);
        return run;
    }
    
 
    /**
    * 创建并返回映射外部版本库资源运行类.
    * @param instId 实例ID
    * @param taskId 任务ID
    * @param userId 登录者ID
    * @param locale 语系
    * @return 映射外部版本库资源运行类实例
    * @throws Exception 处理异常时
    */ 
    public MapExtVCSResRun getMapExtVCSResRun(Object instId, Object taskId, Object userId, String locale) throws Exception {
    
        
        // Key RUN_MAP_EXT_VCS; follows the same lookup, fallback and getObject construction as the
        // other ID-based runners.
        String className = CodeService.getInstance().getCodeName("CLASS_DEPLOY_RUN", "RUN_MAP_EXT_VCS");
        if (className == null) {
    
        className = MapExtVCSResRun.class.getName();
        }
        MapExtVCSResRun run = (MapExtVCSResRun) getObject(className, instId, taskId, userId, locale);
        return run;
    
    }


           
}
