/*
 * Keeps one shared manager that holds the vendor push client chosen by channel name and the app
 * context, and triggers automatic regId reports through push.report.ReportManager. startListening
 * must run first: it creates the main-thread Handler and registers receivers for connectivity
 * changes, locale changes and a repeating alarm. Connectivity changes post networkReportTask after
 * 30 seconds, at most once per reportInterval; alarm ticks post timedReportTask after 100 seconds;
 * locale changes report at once. Both tasks set the reporting flag before starting a worker
 * thread, and the report callback clears it, so a run in progress blocks new ones.
 */
package push.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;

import com.cmcm.sdk.push.PushSdk;

import app.push.config.PushConfig;
import app.push.config.PushState;
import app.push.handler.DefaultMessageHandler;
import app.push.handler.MessageHandler;
import cm.push.huawei.HuaweiPushRegister;
import vendor.oppo.OppoPushClient;
import vendor.vivo.VivoPushClient;
import vendor.xiaomi.MiPushClient;
import vendor.xiaomi.MiPushHelper;
import push.callback.ResultCallback;
import push.util.DeviceInfo;
import push.util.Logger;
import push.util.NetworkUtils;

import java.util.Set;
import java.util.Random;

/**
 * SDK消息上报管理类
 */
public class ReportManager
{
    /**
     * Replaced by selectPushSdk each time getInstanceForChannel is called with a known channel
     * name.
     */
    public PushSdk pushSdk = null;

    public static ReportManager instance = null;
    public static MessageHandler messageHandler = null;
    /**
     * 网络变化触发上报的最小间隔（半小时）
     */
    public long reportInterval = 1800000;
    /**
     * 最大重试次数
     */
    public int retryCount = 2;
    /**
     * Set by startListening or setContext. The tasks and initChannel read it through getContext,
     * so it is null until one of those runs with a non-null context.
     */
    public Context context = null;
    /**
     * Created once, on the main looper, by startListening; its being non-null also stops
     * startListening from running again.
     */
    public Handler handler;

    /**
     * True from the moment a task starts its worker thread until the report callback runs, or
     * until handle returns on the mipush path. If a callback never arrives, automatic reports stay
     * blocked.
     */
    public boolean reporting = false;

    /**
     * Registered for both connectivity and locale broadcasts, so it branches on the action.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Logger.debug("广播监听：" + action);
            if (!TextUtils.isEmpty(action))
            {
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    // An empty network-type string counts as offline, and nothing is scheduled.
                    if (checkOffline(context))
                    {
                        return;
                    }
                    if (handler != null)
                    {
                        Logger.debug("网络状态发生变化");
                        long time = System.currentTimeMillis();
                        // lastReportTime is stamped when the task is posted, not when it runs, so
                        // reportInterval (1800000 ms) throttles scheduling. A change at 0 min
                        // posts a run, one at 10 min is ignored, and one at 31 min posts again.
                        if (!isReporting() && NetworkUtils.isConnected(context) && (time - lastReportTime > reportInterval))
                        {
                            lastReportTime = time;
                            Logger.debug("30秒后触发网络事件");
                            handler.postDelayed(networkReportTask, 30000);
                        }
                    }

                }
                else if (action.equals(Intent.ACTION_LOCALE_CHANGED))
                {
                    Logger.debug("本地环境发生变化");
                    Logger.debug("" + DeviceInfo.getLanguage(context));
                    // Locale changes report right away on the receiver's thread, outside the
                    // reporting flag and the throttle, and the result is ignored.
                    push.report.ReportManager.getInstance().reportRegId(getContext(), "", null, 1, new ResultCallback()
                    {
                        @Override
                        public void onResult(boolean result)
                        {

                        }
                    });

                }

            }
        }
    };

    /**
     * Receives the repeating alarm set in startListening.
     */
    public BroadcastReceiver alarmReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(REPORT_ALARM_ACTION))
            {
                if (checkOffline(context))
                {
                    return;
                }
                if (handler != null && !isReporting())
                {
                    Logger.debug(" ====定时触发：" + System.currentTimeMillis());
                    // Alarm runs are not throttled by lastReportTime; they are skipped only while
                    // a report is in progress.
                    handler.postDelayed(timedReportTask, 100000);
                }
            }
        }
    };

    /**
     * Milliseconds of the last scheduled network report; 0 lets the first connectivity change
     * through.
     */
    public long lastReportTime = 0;

    public Runnable networkReportTask = new Runnable()
    {
        // Each task has its own lock, not shared with the other task, and the reporting check sits
        // outside it.
        public final Object lock = new Object();

        @Override
        public void run()
        {
            // Checked again at run time because another report may have started during the
            // 30-second delay.
            if (!isReporting())
            {
                synchronized (lock)
                {
                    Logger.debug("Auto report 网络变化" + System.currentTimeMillis());
                    setReporting(true);
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            Logger.debug("========执行网络变化上报=====");
                            // retryCount starts at 2 and drops on each run that enters here, so
                            // only the first two network runs consult the mipush channel; later
                            // runs always report.
                            if (getRetryCount() > 0)
                            {
                                retryCount--;
                                Set<String> channels = PushState.getInstance().getChannels();
                                // Recovery is tried only when mipush is among the registered
                                // channels and its regId is still empty; otherwise the run reports
                                // as usual.
                                if (channels.contains("mipush"))
                                {
                                    String regId = MiPushHelper.getInstance(getContext()).getRegId();
                                    if (TextUtils.isEmpty(regId))
                                    {
                                        Logger.debug("========对小米平台进行补救=====");
                                        // The flag is cleared as soon as handle returns, with
                                        // no regId report on this run.
                                        getMessageHandler().handle(getContext(), "mipush");
                                        setReporting(false);
                                    }
                                    else
                                    {
                                        // The callback is the only place the flag is cleared on
                                        // this path, whatever the result.
                                        push.report.ReportManager.getInstance().reportRegId(getContext(), "", null, 1, new ResultCallback()
                                        {
                                            @Override
                                            public void onResult(boolean result)
                                            {
                                                setReporting(false);
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    push.report.ReportManager.getInstance().reportRegId(getContext(), "", null, 1, new ResultCallback()
                                    {
                                        @Override
                                        public void onResult(boolean result)
                                        {
                                            setReporting(false);
                                        }
                                    });
                                }
                            }
                            else
                            {
                                push.report.ReportManager.getInstance().reportRegId(getContext(), "", null, 1, new ResultCallback()
                                {
                                    @Override
                                    public void onResult(boolean result)
                                    {
                                        setReporting(false);
                                    }
                                });

                            }
                        }

                    }.start();
                }
            }
        }
    };

    /**
     * Uses the same flag handling as networkReportTask, without the retry counter or the mipush
     * check.
     */
    public Runnable timedReportTask = new Runnable()
    {
        public final Object lock = new Object();

        @Override
        public void run()
        {
            if (!isReporting())
            {
                synchronized (lock)
                {
                    Logger.debug("Auto report 定时" + System.currentTimeMillis());
                    setReporting(true);
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            Logger.debug("========执行定时上报=====");
                            push.report.ReportManager.getInstance().reportRegId(getContext(), "", null, 1, new ResultCallback()
                            {
                                @Override
                                public void onResult(boolean result)
                                {
                                    setReporting(false);
                                }
                            });
                        }

                    }.start();

                }
            }
        }
    };

    /**
     * Creates the shared instance if needed, then swaps its pushSdk for pushType on every call,
     * even when a client is already set.
     */
    public static synchronized ReportManager getInstanceForChannel(String pushType)
    {
        if (instance == null)
        {
            instance = new ReportManager();
        }
        selectPushSdk(pushType);
        return instance;
    }

    /**
     * @param pushType 厂商类型
     */
    public static void selectPushSdk(String pushType)
    {
        // Writes through the static instance, so an instance must already exist. pushType must be
        // non-null, since a switch on a null String throws NullPointerException. An unrecognised
        // name leaves the previous client in place.
        switch (pushType)
        {
            case "huawei":
                instance.pushSdk = new HuaweiPushRegister();
                break;
            case "oppo":
                instance.pushSdk = new OppoPushClient();
                break;
            case "vivo":
                instance.pushSdk = new VivoPushClient();
                break;
            case "mipush":
                instance.pushSdk = new MiPushClient();
                break;
            default:
                break;
        }
    }

    public static synchronized ReportManager getInstance()
    {
        if (instance == null)
        {
            instance = new ReportManager();
        }
        return instance;
    }

    /**
     * Lazily creates a DefaultMessageHandler held in a static field shared by every caller.
     */
    public static synchronized MessageHandler getMessageHandler()
    {
        if (messageHandler == null)
        {
            messageHandler = new DefaultMessageHandler();
        }
        return messageHandler;
    }

    /**
     * Used both for the alarm's PendingIntent and for the alarmReceiver filter, so the two must
     * stay the same.
     */
    private static final String REPORT_ALARM_ACTION = "com.cmcm.sdk.push.ActivityTimer";

    /**
     * One hour in milliseconds, the unit of nextReportDelay.
     */
    private static final long BASE_INTERVAL = 60 * 60 * 1000;

    private boolean isReporting()
    {
        return reporting;
    }

    private void setReporting(boolean reporting)
    {
        this.reporting = reporting;
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * Selects the client for channel on the shared instance, adds the channel to PushState, then
     * registers that client with the context given earlier. If PushConfig is missing or not
     * loaded, it throws instead. For an unrecognised channel, register goes to whatever client was
     * selected before, which is null if none was.
     */
    public void initChannel(String channel)
    {
        PushConfig config = PushConfig.getInstance(getInstanceForChannel(channel).getContext());
        if (config != null && config.isLoaded())
        {
            PushState.getInstance().getChannels().add(channel);
            pushSdk.register(context);
        }
        else
        {
            throw new RuntimeException("init assets cmpush_config file error !");
        }
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    /**
     * A null context is ignored. PushConfig.getInstance is called with the new context and its
     * result is unused; the client attached afterwards is the one on the static instance.
     */
    public void setContext(Context context)
    {
        if (context != null)
        {
            this.context = context;
            PushConfig.getInstance(this.context);
            ReportManager current = instance;
            if (current != null && current.pushSdk != null)
            {
                current.pushSdk.attach(context);
            }
        }
    }

    public PushSdk getPushSdk()
    {
        return pushSdk;
    }

    /**
     * NetworkUtils.appendNetworkType writes a network type into the builder; an empty result means
     * offline.
     */
    public final boolean checkOffline(Context context)
    {
        StringBuilder network = new StringBuilder();
        NetworkUtils.appendNetworkType(context, network);
        String info = network.toString();
        if (TextUtils.isEmpty(info))
        {
            return true;
        }
        return false;
    }


    /**
     * nextInt(3) gives 0 to 2, so the delay is 3, 4 or 5 hours (10800000, 14400000 or 18000000
     * ms).
     */
    public final long nextReportDelay()
    {
        Random random = new Random();
        return (3 + random.nextInt(3)) * BASE_INTERVAL;
    }

    /**
     * Reports only when at least one id is present; the result is ignored.
     */
    public void reportPush(Context context, int action, String pushId, String msgId, String platform, int pushThrough)
    {
        if (!TextUtils.isEmpty(pushId) || !TextUtils.isEmpty(msgId))
        {
            push.report.ReportManager.getInstance().reportAction(context, action, pushId, msgId, null,
                    platform, pushThrough, null, new ResultCallback()
                    {
                        @Override
                        public void onResult(boolean result)
                        {

                        }
                    });
        }
    }


    public void startListening(Context context)
    {
        // The handler is set before registration, so if registration fails below, a later call
        // does not retry it.
        if (context != null && handler == null)
        {
            this.context = context;
            handler = new Handler(context.getMainLooper());
            try
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                this.context.registerReceiver(networkReceiver, filter);

                IntentFilter filter2 = new IntentFilter();
                filter2.addAction(Intent.ACTION_LOCALE_CHANGED);
                // networkReceiver is registered a second time, with a separate filter for locale
                // changes.
                this.context.registerReceiver(networkReceiver, filter2);

                IntentFilter filter3 = new IntentFilter();
                filter3.addAction(REPORT_ALARM_ACTION);
                this.context.registerReceiver(alarmReceiver, filter3);

                Intent intent = new Intent();
                intent.setAction(REPORT_ALARM_ACTION);
                PendingIntent alarmPending = PendingIntent.getBroadcast(this.context, 0, intent, 0);
                AlarmManager alarm = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
                // The interval is drawn once here, so the alarm repeats at that fixed interval for
                // as long as it stays set.
                long delay = nextReportDelay();
                Logger.debug("INIT  =" + System.currentTimeMillis() + " DELAY =" + 3000 + " REPEAT : " + delay);
                if (alarm != null)
                {
                    // The first alarm fires 3000 ms from now; RTC alarms do not wake a sleeping
                    // device.
                    alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 3000, delay, alarmPending);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

}
