/*
 * Holds one task's IVR data: a job type, three phone numbers, flags kept as strings, a finalDn and
 * an IVRStatus. It turns the pair of job and status visit status into display text taken from
 * Android string resources. getIvrstatus creates an empty IVRStatus on demand, so getVisitStatus
 * can read the status without testing for null. The mapping is an ordered chain of case-sensitive
 * string comparisons in which the first match wins; a status that no branch matches is returned as
 * it is.
 */
package com.jalvevan.fieldservice.business;

import android.content.Context;

import com.jalvevan.fieldservice.R;

public class IVRTask {
    /**
     * Like completed and dispatch, held as a String rather than a boolean; nothing here parses or
     * checks the value.
     */
    private String cancellable;
    private String completed;
    private String dispatch;
    /**
     * Created on first read by getIvrstatus; setIvrstatus(null) clears it, and the next read then
     * makes a new empty one.
     */
    private IVRStatus ivrstatus;
    /**
     * Chooses which status family getVisitStatus applies; the values tested there are CONFIRM,
     * POLL and CONFIRMNOW, compared exactly and case-sensitively.
     */
    private String job;
    private String shiftStart;
    private String telefonoCelular;
    private String telefonoInstalacion;
    private String telefonoOficina;
    private String wo2id;
    private String finalDn;

    public String getCancellable() {
        return cancellable;
    }
    public void setCancellable(String cancellable) {
        this.cancellable = cancellable;
    }
    public String getCompleted() {
        return completed;
    }
    public void setCompleted(String completed) {
        this.completed = completed;
    }
    public String getDispatch() {
        return dispatch;
    }
    public void setDispatch(String dispatch) {
        this.dispatch = dispatch;
    }
    /**
     * Never returns null: a new IVRStatus is stored on first access, so even a read changes this
     * object's state.
     */
    public IVRStatus getIvrstatus() {
        if (ivrstatus == null)
            ivrstatus = new IVRStatus();
        return ivrstatus;
    }
    public void setIvrstatus(IVRStatus ivrstatus) {
        this.ivrstatus = ivrstatus;
    }
    public String getJob() {
        return job;
    }
    public void setJob(String job) {
        this.job = job;
    }
    public String getShiftStart() {
        return shiftStart;
    }
    public void setShiftStart(String shiftStart) {
        this.shiftStart = shiftStart;
    }
    public String getTelefonoCelular() {
        return telefonoCelular;
    }
    public void setTelefonoCelular(String telefonoCelular) {
        this.telefonoCelular = telefonoCelular;
    }
    public String getTelefonoInstalacion() {
        return telefonoInstalacion;
    }
    public void setTelefonoInstalacion(String telefonoInstalacion) {
        this.telefonoInstalacion = telefonoInstalacion;
    }
    public String getTelefonoOficina() {
        return telefonoOficina;
    }
    public void setTelefonoOficina(String telefonoOficina) {
        this.telefonoOficina = telefonoOficina;
    }
    public String getWo2id() {
        return wo2id;
    }
    public void setWo2id(String wo2id) {
        this.wo2id = wo2id;
    }

    /**
     * Branches are tested top to bottom and the first match returns, so moving a branch can change
     * the text shown. Neither getIvrstatus nor IVRStatus.getVisitStatus returns null, so a task
     * with no status falls through every branch and returns an empty string. context is
     * dereferenced only inside a matching branch, so it must be non-null whenever a known status
     * is present.
     */
    public String getVisitStatus(Context context)
    {
        // Tested before any job check, so VISIT_NOT_CONFIRMED gives the same text for every job,
        // including a null job.
        if("VISIT_NOT_CONFIRMED".equals(getIvrstatus().getVisitStatus()))
        {
             return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_VISIT_NOT_CONFIRMED);
        }
        else if("CONFIRM".equals(job) && "TRYING".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_TRYING);
        }
        else if("CONFIRM".equals(job) && "CALL_FAILED".equals(getIvrstatus().getVisitStatus()))
        {
             return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_CALL_FAILED);
        }
        else if("CONFIRM".equals(job) && "CALL_ANSWERED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_CALL_ANSWERED);
        }
        else if("CONFIRM".equals(job) && "CALL_NOT_ANSWERED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_CALL_NOT_ANSWERED);
        }
        else if("CONFIRM".equals(job) && "NO_DN_DEFINED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_NO_DN_DEFINED);
        }
        else if("CONFIRM".equals(job) && "NO_MORE_DN".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_NO_MORE_DN);
        }
        else if("CONFIRM".equals(job) && "INVALID_MODE".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_INVALID_MODE);
        }
        else if("POLL".equals(job) && "POLL_INVALID".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_POLL_INVALID);
        }
        else if("POLL".equals(job) && "POLL_NOT_SEL".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_POLL_NOT_SEL);
        }
        else if("POLL".equals(job) && "TRYING".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_TRYING);
        }
        else if("POLL".equals(job) && "CALL_FAILED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_CALL_FAILED);
        }
        else if("POLL".equals(job) && "CALL_ANSWERED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_CALL_ANSWERED);
        }
        else if("POLL".equals(job) && "CALL_NOT_ANSWERED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_CALL_NOT_ANSWERED);
        }
        else if("POLL".equals(job) && "NO_DN_DEFINED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_NO_DN_DEFINED);
        }
        else if("POLL".equals(job) && "NO_MORE_DN".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_NO_MORE_DN);
        }
        else if("POLL".equals(job) && "INVALID_MODE".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_INVALID_MODE);
        }
        else if("CONFIRMNOW".equals(job) && "CONFIRM_TRYING".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRMNOW_CONFIRM_TRYING);
        }
        else if("CONFIRMNOW".equals(job) && "CONFIRM_CALL_FAILED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRMNOW_CONFIRM_CALL_FAILED);
        }
        else if("CONFIRMNOW".equals(job) && "CONFIRM_CALL_ANSWERED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRMNOW_CONFIRM_CALL_ANSWERED);
        }
        else if("CONFIRMNOW".equals(job) && "CONFIRM_CALL_NOT_ANSWERED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRMNOW_CONFIRM_CALL_NOT_ANSWERED);
        }
        else if("CONFIRMNOW".equals(job) && "CONFIRM_NO_DN_DEFINED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRMNOW_CONFIRM_NO_DN_DEFINED);
        }
        else if("CONFIRMNOW".equals(job) && "CONFIRM_NO_MORE_DN".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRMNOW_CONFIRM_NO_MORE_DN);
        }
        else if("CONFIRMNOW".equals(job) && "CONFIRM_INVALID_MODE".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRMNOW_CONFIRM_INVALID_MODE);
        }
        else if("CONFIRM".equals(job) && "CHANGING_VISIT".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_CHANGING_VISIT);
        }
        else if("CONFIRMNOW".equals(job) && "CONFIRM_CHANGING_VISIT".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRMNOW_CONFIRM_CHANGING_VISIT);
        }
        else if("VISIT_INPROGRESS".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_VISIT_INPROGRESS);
        }
        else if("VISIT_CONFIRMED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVR_STATUS_VISIT_CONFIRMED);
        }
        else if("VISIT_CHANGED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_VISIT_CHANGED);
        }
        else if("VISIT_CANCELLED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_VISIT_CANCELLED);
        }
        else if("VISIT_CALL_CUSTOMER".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_VISIT_CALL_CUSTOMER);
        }
        else if("VISIT_CC_CALLED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_VISIT_CC_CALLED);
        }
        else if("POLL_INPROGRESS".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_INPROGRESS);
        }
        else if("POLL_ACCEPTED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_ACCEPTED);
        }
        else if("POLL_REJECTED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_REJECTED);
        }
        else if("POLL_FINISHED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_POLL_FINISHED);
        }
        else if("NO_MORE_DN".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_NO_MORE_DN);
        }
        else if("TRYING".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_TRYING);
        }
        else if("CALL_FAILED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_CALL_FAILED);
        }
        else if("CALL_ANSWERED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_CALL_ANSWERED);
        }
        else if("CALL_NOT_ANSWERED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_CALL_NOT_ANSWERED);
        }
        else if("NO_DN_DEFINED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_NO_DN_DEFINED);
        }
        else if("NO_DN_DEFINED".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_NO_DN_DEFINED);
        }
        else if("INVALID_MODE".equals(getIvrstatus().getVisitStatus()))
        {
            return context.getResources().getString(R.string.IVRSTATUS_CONFIRM_INVALID_MODE);
        }
        else
        {
            // An unlisted status is shown as its raw code, for example POLL_INVALID under a
            // CONFIRM job or CONFIRM_TRYING under a POLL job; an empty string comes back when no
            // status is set.
            return getIvrstatus().getVisitStatus();
        }
    }

    public String getFinalDn() {
        return finalDn;
    }

    public void setFinalDn(String finalDn) {
        this.finalDn = finalDn;
    }
}
