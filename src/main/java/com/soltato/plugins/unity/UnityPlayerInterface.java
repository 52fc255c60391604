/*
 * Drives a Unity player that lives in a separately loaded dex, reaching all of it through
 * reflection. LoadDex resolves the player class, its constructor and public methods, then finds
 * the player's inner Thread and enum subclasses, the field holding that thread and the thread's
 * Handler field, plus the native loader's unload method. load builds the player, init reads its
 * main thread and the QUIT enum constant, and initSurface attaches a surface, resumes and waits
 * for the thread's handler. stop later uses that handler and thread to shut the player down, so
 * the methods depend on being called in that order, sharing state through the fields.
 */
package com.soltato.plugins.unity;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InputEvent;
import android.view.Surface;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UnityPlayerInterface
{
    private static final String TAG = UnityPlayerInterface.class.getSimpleName();

    /**
     * Reflection handles filled by LoadDex; the other methods use them directly and assume LoadDex
     * returned true.
     */
    protected Class<Object> UnityPlayerClass               = null;
    protected Class<Object> NativeLoaderClass              = null;
    protected Constructor<Object> UnityPlayerConstructor   = null;
    protected Method UnityPlayerPause                      = null;
    protected Method UnityPlayerInjectEvent                = null;

    protected Class RunStateEventClass                     = null;

    protected Class<Object> UnityMainThreadClass           = null;
    protected Method UnityPlayerDisplayChanged             = null;
    protected Method UnityPlayerResume                     = null;
    protected Method UnityPlayerWindowFocusChanged         = null;
    protected Method NativeLoaderUnload                    = null;
    protected Field UnityMainThreadField                   = null;
    protected Field UnityMainThreadHandlerField            = null;

    /**
     * Per-player state: load sets mUnityPlayer, init sets m_MainThread and clears m_Handler, and
     * initSurface fills m_Handler.
     */
    protected Object mUnityPlayer    = null;
    protected Thread m_MainThread    = null;
    protected Handler m_Handler      = null;
    /**
     * Used as Message.what for the message stop sends with RunStateEventQUIT as its payload.
     */
    private final static int RUN_STATE_CHANGED_MSG_CODE = 2269;
    /**
     * Stays null unless init finds an enum constant whose toString() is exactly "QUIT".
     */
    protected Object RunStateEventQUIT = null;

    /**
     * Returns false at the first piece it cannot resolve; fields resolved before that point keep
     * their values.
     */
    public boolean LoadDex(final DexClassLoader dexClassLoader)
    {
        Log.d(TAG, "UnityPlayerInterface LoadDex");

        try
        {
            UnityPlayerClass = (Class<Object>) dexClassLoader.loadClass("com.unity3d.player.UnityPlayer");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            Log.e(TAG, "Can't find UnityPlayer class");
            return false;
        }

        try
        {
            // getConstructor only matches a public constructor whose single parameter type is
            // exactly ContextWrapper.
            UnityPlayerConstructor = UnityPlayerClass.getConstructor(ContextWrapper.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Can't find UnityPlayer constructor");
            return false;
        }

        try
        {
            // Any missing public method throws NoSuchMethodException, which the catch below turns
            // into a false result.
            UnityPlayerDisplayChanged = UnityPlayerClass.getMethod("displayChanged", int.class, Surface.class);
            UnityPlayerResume = UnityPlayerClass.getMethod("resume");
            UnityPlayerWindowFocusChanged = UnityPlayerClass.getMethod("windowFocusChanged", boolean.class);
            UnityPlayerInjectEvent = UnityPlayerClass.getMethod("injectEvent", InputEvent.class);
            UnityPlayerPause = UnityPlayerClass.getMethod("pause");

            Class[] classList;

            // The Unity main thread and run state enum are obfuscated inner classes, so locate them by superclass
            classList = UnityPlayerClass.getDeclaredClasses();
            // Only the direct superclass is compared; if several inner classes match, the last one
            // in getDeclaredClasses order is kept.
            for (int i=0; i<classList.length; i++)
            {
                if (classList[i].getSuperclass().getName().equals("java.lang.Thread"))
                {
                    UnityMainThreadClass = (Class<Object>) classList[i];
                }
                else if (classList[i].getSuperclass().getName().equals("java.lang.Enum"))
                {
                    RunStateEventClass = classList[i];
                }
            }

            if (UnityMainThreadClass == null || RunStateEventClass == null)
            {
                Log.e(TAG, "Can't find Unity classes");
                return false;
            }

            // Picks the first declared field whose type is the thread class; setAccessible lets
            // init read it even if it is private.
            Field fieldList[] = UnityPlayerClass.getDeclaredFields();
            for (int i=0; i<fieldList.length; i++)
            {
                if (fieldList[i].getType().getName().equals(UnityMainThreadClass.getName()))
                {
                    UnityMainThreadField = fieldList[i];
                    UnityMainThreadField.setAccessible(true);
                    break;
                }
            }

            // The first Handler-typed field of the thread class is taken as the thread's message
            // handler.
            fieldList = UnityMainThreadClass.getDeclaredFields();
            for (int i=0; i<fieldList.length; i++)
            {
                if (fieldList[i].getType().getName().equals("android.os.Handler"))
                {
                    UnityMainThreadHandlerField = fieldList[i];
                    UnityMainThreadHandlerField.setAccessible(true);
                    break;
                }
            }

            if (UnityMainThreadField == null || UnityMainThreadHandlerField == null)
            {
                Log.e(TAG, "Can't find Unity classes");
                return false;
            }

            // getDeclaredMethod also finds a non-public unload, and setAccessible allows stop to
            // call it.
            NativeLoaderClass = (Class<Object>)dexClassLoader.loadClass("com.unity3d.player.NativeLoader");
            NativeLoaderUnload = NativeLoaderClass.getDeclaredMethod("unload");
            NativeLoaderUnload.setAccessible(true);

        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Can't load UnityPlayer methods");
            return false;
        }

        return true;
    }

    public boolean load(final ContextWrapper contextWrapper)
    {
        try
        {
            // Needs a successful LoadDex; on failure mUnityPlayer keeps its previous value.
            mUnityPlayer = UnityPlayerConstructor.newInstance(contextWrapper);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error initializing UnityPlayer");
            return false;
        }
        return true;
    }

    public boolean init()
    {
        try
        {

            // Reads the thread object out of the player built by load, so init must come after
            // load.
            m_MainThread = (Thread)UnityMainThreadField.get(mUnityPlayer);
            // The handler belongs to the main thread of the player made before, if any.
            m_Handler = null;

            // Enum constants are public static fields, so getFields lists them and Field.get
            // ignores the mUnityPlayer argument for them.
            Field fieldList[] = RunStateEventClass.getFields();
            for (int i=0; i<fieldList.length; i++)
            {
                if (fieldList[i].isEnumConstant())
                {
                    fieldList[i].setAccessible(true);
                    Object constant = fieldList[i].get(mUnityPlayer);
                    if (constant.toString().equals("QUIT"))
                    {
                        Log.d(TAG, "init() a.toString().equals(QUIT)");
                        RunStateEventQUIT = constant;
                    }
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error initializing UnityPlayer");
            return false;
        }
        return true;
    }

    public boolean initSurface(final Surface surface)
    {

        try
        {

            // displayChanged is called twice with the same surface, first with index 0 and then
            // with index 1.
            UnityPlayerDisplayChanged.invoke(mUnityPlayer, 0, surface);
            UnityPlayerDisplayChanged.invoke(mUnityPlayer, 1, surface);

            // A failed resume ends the call before the wait below, leaving m_Handler null.
            if (!resume())
                return false;

            // Wait until the Unity main thread has created its handler
            while (m_Handler == null)
            {
                m_Handler = (Handler) UnityMainThreadHandlerField.get(m_MainThread);
                Thread.sleep(1);
            }

            // Can we call this on non-ui thread ?
            UnityPlayerWindowFocusChanged.invoke(mUnityPlayer, true);

        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Failed to launch Unity");
            return false;
        }

        return true;
    }

    public boolean pause()
    {
        try
        {
            Log.d(TAG, "pause()");
            // Returns false only when the reflective call itself throws.
            UnityPlayerPause.invoke(mUnityPlayer);
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Failed to call UnityPlayer.pause");
            return false;
        }

        return true;
    }

    public boolean resume()
    {
        try
        {
            Log.d(TAG, "resume()");
            UnityPlayerResume.invoke(mUnityPlayer);
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Failed to call UnityPlayer.resume");
            return false;
        }

        return true;
    }

    /**
     * Shutdown order: pause, post QUIT to the Unity thread's handler, join that thread, then
     * unload the native library once the thread has ended. Failures are only logged; nothing is
     * returned.
     */
    public void stop()
    {
        try
        {
            Log.d(TAG, "stop() 0");
            UnityPlayerPause.invoke(mUnityPlayer);

            Log.d(TAG, "stop() 1");
            // Needs the m_Handler set by initSurface; sendToTarget delivers the message to that
            // handler.
            Message runStateMsg = Message.obtain(m_Handler, RUN_STATE_CHANGED_MSG_CODE, RunStateEventQUIT);
            runStateMsg.sendToTarget();

            Log.d(TAG, "stop() 2");
            m_MainThread.join();

            Log.d(TAG, "stop() 3");

            Log.d(TAG, "stop() 4");
            NativeLoaderUnload.invoke(null); // no instance needed

        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Failed to stop UnityPlayer");
        }
    }

    public void InjectEvent(final InputEvent inputEvent)
    {
        // Events are silently dropped if LoadDex never resolved injectEvent; exceptions are
        // printed but not logged under TAG.
        if (UnityPlayerInjectEvent != null)
        {
            try
            {
                UnityPlayerInjectEvent.invoke(mUnityPlayer, inputEvent);

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
