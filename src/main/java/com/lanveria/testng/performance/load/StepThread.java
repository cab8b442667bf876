/*
 * Runs a flow of steps on a dedicated thread, where each step is a class name and a method name
 * resolved by reflection on a new TestEngineInterface instance that receives the shared run data.
 * run first waits on an optional CyclicBarrier stored under "gate" in the run data, so that many
 * threads can start together. It then times the whole lap and each step, using names of the form
 * lap-N on the ToteTimer. A failure is recorded as a message in failed. The running flag lets
 * stop() end the flow between steps, and the manager, if one is set, is told when the thread ends,
 * whatever the outcome.
 */
package com.lanveria.testng.performance.load;

import com.lanveria.Tote;
import com.lanveria.metrics.ToteTimer;
import com.lanveria.testng.TestEngineInterface;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Runs a flow of steps on its own thread, timing each step.
 * Each step names a class and a method to invoke on a new instance of that class.
 */
public class StepThread implements Runnable {
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    Tote data = null;
    /**
     * An empty string means no failure; didFail treats null or any non-empty text as a failure. It
     * is volatile because other threads read it.
     */
    volatile String failed = "";
    /**
     * Set true only after the gate is passed and the lap timer has started, and cleared by stop().
     * It is checked between steps and while doExecute scans methods.
     */
    volatile boolean running = false;
    ToteTimer timer =null;
    String lap = "";
    Tote flow;
    Thread t;
    boolean doBefore=false;
    boolean doAfter=false;
    LoadPoolManager manager = null;

    /**
     * addTimer runs before lap so that lap can register its name on a timer that exists. addTimer
     * substitutes a new ToteTimer for null, so timer is never null after construction.
     */
    public StepThread( Tote flow, Tote data, ToteTimer timer,String lap ){
        this.setFlow(flow);
        this.setRunData(data);
        this.addTimer(timer);
        lap(lap);
    }

    public StepThread manager(LoadPoolManager manager){
        this.manager =manager;
        return this;
    }

    public StepThread doBefore(boolean doBefore){
        this.doBefore=doBefore;
        return this;
    }

    public StepThread doAfter(boolean doAfter){
        this.doAfter=doAfter;
        return this;
    }

    public StepThread setFlow( Tote flow ){
        this.flow=flow;
        return this;
    }

    public StepThread setRunData( Tote data ){
        this.data=data;
        return this;
    }

    public StepThread addTimer( ToteTimer timer ){
        if(timer!=null){
            this.timer=timer;
        }else{
            this.timer=new ToteTimer();
        }
        return this;
    }

    public StepThread lap( String lap ){
        // The concatenation turns a null lap into the text "null", so later name building never
        // meets a null.
        this.lap=""+lap;
        if(timer!=null){
            timer.lap(this.lap);
        }
        return this;
    }

    @Override
    public void run() {
        try {
            LOG.debug("spinning up.");
            Tote results = null;
            // A missing gate means the thread starts its steps at once instead of waiting for the
            // other threads.
            CyclicBarrier gate = (CyclicBarrier) data.get("gate");
            LOG.debug("at the gate.");
            if (gate != null) {
                gate.await();
            }
            int stepCount = 0;
            timer.lapStart(lap);
            running = true;
            try {
                if (flow != null) {
                    List<String> keys = flow.keys();
                    for (String key : keys) {
                        String[] step = (String[]) flow.get(key);
                        // Each step gets its own timer name: with lap "user1", the steps are timed
                        // as "user1-0", "user1-1" and so on.
                        timer.lapStart(lap + "-" + stepCount);
                        Object result = doExecute(step);
                        timer.lapStop(lap + "-" + stepCount);
                        if (results == null) {
                            results = new Tote();
                        }
                        results.add(lap + "-" + stepCount, result);
                        // A stop() call takes effect only after the current step has returned.
                        if (!running) {
                            break;
                        }
                        ++stepCount;
                    }
                }
            } catch (Exception e) {
                LOG.warn("The step failed: " + e.getMessage(), e);
                // A ClassNotFoundException gets the prefix "Class not found: " so the reason is
                // clear from the message alone.
                failed = "" + (e instanceof ClassNotFoundException ? "Class not found: " : "") + e.getMessage();
            } finally {
                // Stops the step timer in case an exception skipped the normal stop, then closes
                // the overall lap.
                timer.lapStop(lap + "-" + stepCount);
                timer.lapStop(lap);
                running = false;
            }
        }catch( InterruptedException | BrokenBarrierException e ){
            LOG.error("problem running the step: "+e.getMessage(),e);
            failed = "problem running the step: " + e;
        }finally{
            if( manager!=null ){
                // Called in finally so the manager sees the thread finish even when the barrier or
                // a step failed.
                this.manager.stepFinished();
            }
        }
    }

    public StepThread addStep( String theClass, String theMethod ){
        initFlow();
        String[] step = {theClass,theMethod};
        // Steps added here are two-element arrays, so only the doBefore and doAfter fields can
        // enable their hooks.
        flow.add("step *#",step);
        return this;
    }

    protected void initFlow(){
        if( flow==null ){
            flow = new Tote();
        }
    }

    /**
     * Instantiates the step's class and invokes the named method on it, optionally
     * running the matching before and after methods around it.
     * @param step class name, method name, and optional before and after flags
     * @return the result of the invoked method
     */
    protected Object doExecute(String[] step) throws InvocationTargetException,IllegalAccessException,
             ClassNotFoundException,InstantiationException,LoadTestException,NoSuchMethodException{
        String theClass = step[0];
        String theMethod = step[1];
        String before="";
        // The optional third and fourth entries enable the before and after hooks for this step
        // when they equal "true", ignoring case.
        if(step.length>=3){
            before=step[2];
        }
        String after="";
        if(step.length>=4){
            after=step[3];
        }

        // The class needs a public no-argument constructor and must implement TestEngineInterface.
        // A new instance is made for each step, so steps share state only through data.
        TestEngineInterface engine = (TestEngineInterface) Class.forName(theClass).newInstance();
        engine.setData(data);
        Method[] methods = engine.getClass().getMethods();
        Object result = null;
        // Every public method with the matching name is invoked with no arguments, so overloads
        // that take parameters fail in invoke.
        for( Method method: methods ){
            if( !running ){ break; }
            if( method.getName().equals(theMethod)){
                try{
                    executeAnnotation(engine,methods,method,BeforeMethod.class,(doBefore|before.equalsIgnoreCase("true")));
                    result = method.invoke( engine );
                }catch( Throwable e ){
                    LOG.error( e.getMessage(), e );
                    String message;
                    try{
                        message = e.getCause().getMessage();
                    }catch( Exception e2 ){
                        message = e.getMessage();
                    }
                    throw new LoadTestException(message);
                }finally{
                    try{
                        // Runs in finally so that after-hooks run even when the before-hook or the
                        // step threw.
                        executeAnnotation(engine,methods,method,AfterMethod.class,(doAfter|after.equalsIgnoreCase("true")));
                    }catch( Throwable e ){
                        LOG.error( e.getMessage(), e );
                        String message;
                        try{
                            message = e.getCause().getMessage();
                        }catch( Exception e2 ){
                            message = e.getMessage();
                        }
                        throw new LoadTestException(message);
                    }
                }
            }
        }
        return result;
    }

    public void executeAnnotation(final TestEngineInterface engine,Method[] methods,Method method,Class check,
                                  boolean doMethod)throws InvocationTargetException,IllegalAccessException,NoSuchMethodException{
        if( doMethod && methods != null && methods.length > 1 ){
            ArrayList<Method> toRun = new ArrayList<>();
            for( Method candidate : methods ){
                // Methods whose names contain "logTestCase" are never run as hooks.
                if(!candidate.getName().contains("logTestCase")){
                    Annotation annotation = candidate.getAnnotation( check );
                    if( annotation != null ){
                        // A hook with alwaysRun=true always runs. Otherwise it runs only if it
                        // shares a group with the step's @Test. For example,
                        // @Test(groups={"smoke"}) with @BeforeMethod(groups={"db","smoke"}) runs
                        // the hook, and the added flag breaks both loops so the hook is queued
                        // once.
                        Method alwaysRun = check.getMethod("alwaysRun");
                        if( alwaysRun!=null && (Boolean) alwaysRun.invoke( annotation ) ){
                            toRun.add(candidate);
                        }else{
                            Test ta = method.getAnnotation(Test.class);
                            if( ta!=null ){
                                Method gm = check.getMethod("groups");
                                String[] groups = (String[])gm.invoke(annotation);
                                String[] taGroups = ta.groups();
                                boolean added=false;
                                if( taGroups!=null && taGroups.length> 0 && groups!=null && groups.length> 0 ) {
                                    for (String taGroup : taGroups) {
                                        for (String group : groups) {
                                            if (taGroup.equals(group)) {
                                                toRun.add(candidate);
                                                added=true;
                                            }
                                            if(added){break;}
                                        }
                                        if(added){break;}
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if( toRun.size()>0 ){
                for( Method annotated : toRun ){
                    LOG.debug("trying to execute: "+annotated.getName());
                    // Hooks run in the order getMethods returns them, which is not specified, so
                    // hooks must not depend on each other's order.
                    annotated.invoke(engine);
                }
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void start(){
        if( !isRunning() ){
            // A new Thread is made on each start; the running check covers only a flow that has
            // already passed its gate.
            t = new Thread(this);
            t.start();
        }
    }

    public void stop(){
        if( isRunning() ){
            // Only clears the flag and does not interrupt the thread, so a blocked step or gate
            // wait continues.
            this.running = false;
        }
    }

    public boolean didFail(){
        return failed==null || !failed.isEmpty();
    }

    public String getFailed(){
        return failed;
    }
    public Tote getData(){
        return data;
    }
}
