/*
 * Binds a single Counter model for JSON-based requests through the counter property. It gives the
 * base class a JsonConfig whose one allow entry is the pattern "counter.*". reset swaps in a new
 * Counter rather than clearing the old one.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseJsonForm;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.optimost.model.Counter;

import javax.servlet.http.HttpServletRequest;

public class OptimostCounterForm extends BaseJsonForm
{
    /**
     * serialization id.
     */
    private static final long serialVersionUID = 1L;

    private Counter mCounter = new Counter();

    protected JsonConfig getJsonConfig()
    {
        // A new config is built on every call rather than kept in a shared field, so changes to
        // one returned config never reach another.
        JsonConfig config = new JsonConfig();
        config.allow("counter.*");
        return config;
    }

    public Counter getCounter()
    {
        return mCounter;
    }

    public void setCounter(Counter counter)
    {
        mCounter = counter;
    }

    @Override
    public void reset(HttpServletRequest request)
    {
        super.reset(request);
        mCounter = new Counter();
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.common.web.form.BaseForm#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append(mCounter);
        return buff.toString();
    }
}
