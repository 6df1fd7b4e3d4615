/*
 * Builds a dashboard panel for the active license: a header with help buttons, a trial warning, a
 * usage progress row, a used/limit row, a two-column details block and a filename row. The
 * constructor stores the license and the amount in use, creates every label, then buildLayout
 * fills them once. Later, updateLicense rewrites the same components in place through one of three
 * show methods chosen by license type, so the component fields are state shared by the first build
 * and every update. updateProgress reads usedAmount, so each caller sets that field before calling
 * it.
 */
package app.dashboard2;

import annotation.NotNull;

import app.controlcenter.UiUtils;
import app.icons.ClientIcons;
import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;
import app.packet.HelpButton;
import app.packet.KeyLabel;
import app.packet.ValueLabel;
import app.packet.WarningLevel;
import app.packet.WarningPanel;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import licensing.LicenseType;

import license.ConnectionLimit;
import license.LicenseBase;

import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

class LicenseInfoLayout extends CompactVerticalLayout {

    @NotNull
    private final HorizontalLayout activeLayout;
    @NotNull
    private final WarningPanel trialWarning;
    @NotNull
    private final HorizontalLayout detailsLayout;
    @NotNull
    private final VerticalLayout filenameLayout;
    @NotNull
    private final ProgressBar progressBar;
    @NotNull
    private final Label usageCaption;
    @NotNull
    private final Label usageValue;
    @NotNull
    private final Label licenseTypeValue;
    @NotNull
    private final Label limitValue;
    @NotNull
    private final Label statusIcon;
    @NotNull
    private final Label licenseExpirationValue;
    @NotNull
    private final Label supportExpirationCaption;
    @NotNull
    private final Label supportExpirationValue;
    @NotNull
    private final Label filenameValue;
    @NotNull
    private final Label limitCaption;
    @NotNull
    private final Label editionCaption;
    @VisibleForTesting
    @NotNull
    final Label editionValue;
    @NotNull
    private final HelpButton connectionLimitHelp;
    @NotNull
    private final HelpButton cpuLimitHelp;
    /**
     * Uses the JVM default locale, whereas NodeStatisticsLayout formats with the browser locale.
     */
    @NotNull
    private final NumberFormat numberFormat;
    @NotNull
    private final LicenseBase license;
    /**
     * Numerator of the progress ratio: the core count for CPU-limited licenses, otherwise the
     * connection count. Each show method overwrites it before updateProgress reads it.
     */
    private long usedAmount;


    LicenseInfoLayout(@NotNull final LicenseBase license, @NotNull final UI ui, final long usedAmount, final int cores) {
        super();
        this.license = license;
        numberFormat = NumberFormat.getInstance();
        // For CPU-limited licenses the usedAmount argument is ignored and the core count becomes
        // the usage, e.g. cores 8 with usedAmount 120 stores 8. This must happen before
        // buildLayout, because buildProgressRow and buildUsageRow read the field.
        A:
        {
            switch(license.getType()) {
                case CPU_LIMITED: this.usedAmount = (long) cores;
                    break;
                default: this.usedAmount = usedAmount;
            } // switch
        } // A:

        activeLayout = new CompactHorizontalLayout();
        trialWarning = new WarningPanel(WarningLevel.NORMAL);
        detailsLayout = new CompactHorizontalLayout();
        filenameLayout = new CompactVerticalLayout();
        progressBar = new ProgressBar();
        usageCaption = new KeyLabel();
        usageValue = new ValueLabel();
        licenseTypeValue = new ValueLabel();
        limitValue = new ValueLabel();
        statusIcon = new Label();
        licenseExpirationValue = new ValueLabel();
        supportExpirationCaption = new KeyLabel();
        supportExpirationValue = new ValueLabel();
        filenameValue = new ValueLabel();
        limitCaption = new KeyLabel();
        editionCaption = new KeyLabel();
        editionValue = new ValueLabel();
        connectionLimitHelp = new HelpButton("Connection Limited License Information", ui);
        cpuLimitHelp = new HelpButton("CPU Limited License Information", ui);

        // Runs last because the build helpers write into the components assigned above; calling it
        // earlier would dereference null fields.
        buildLayout();
    }


    private void buildLayout() {
        String style = "hmq-dashboard-license-info";
        setStyleName(style);
        setMargin(true);
        setSizeFull();

        LicenseType type = license.getType();
        // notTrial decides whether the trial warning, the expiration column and the filename row
        // are visible.
        boolean notTrial = type != LicenseType.TRIAL;
        // Only the limit that matches the license type is read; the other limit stays 0. A trial
        // is a connection limit too, so it shows its maximum as updateLicense does.
        long connections = type != LicenseType.CPU_LIMITED ? license.asStandard().getLimit() :
                0L;
        long cpuLimit = type == LicenseType.CPU_LIMITED ? license.asFeature().getCores() :
                0L;
        long maximum;
        if (type == LicenseType.CPU_LIMITED) {
            maximum = cpuLimit;
        } else {
            maximum = connections;
        }
        // A zero maximum means no limit: it is shown as Unlimited, and updateProgress hides the
        // bar. Otherwise the value is locale formatted, e.g. 1000 becomes 1,000 in an English
        // locale.
        String limit = maximum == 0L ? "Unlimited" : this.numberFormat.format(maximum);
        // The helpers only configure components, apart from the eval style that updateTrialWarning
        // sets on this layout; the visual order comes from addComponents below.
        HorizontalLayout layoutFour = buildActiveLicenseHeader();
        updateTrialWarning(notTrial);
        HorizontalLayout progressLayout = buildProgressRow(type, maximum);
        HorizontalLayout layoutFive = buildUsageRow(limit);
        buildDetailsLayout(notTrial, limit);
        buildFilenameRow(notTrial);

        addComponents(layoutFour, trialWarning, progressLayout, layoutFive, detailsLayout, filenameLayout);
    }

    private void buildDetailsLayout(boolean notTrial, @NotNull String limit) {
        // A trial counts as valid without reading getValidUntil; any other license is valid only
        // while its expiry is strictly after the current time.
        boolean valid = !notTrial || this.license.getValidUntil().isAfter(LocalDateTime.now());

        VerticalLayout columnOne = buildLicenseColumn(notTrial, limit, valid);
        VerticalLayout columnTwo = buildExpirationColumn(notTrial, valid);

        // The updateLicense path relies on this order: getComponent(1) is expected to be the date
        // column so it can be shown or hidden.
        detailsLayout.addComponents(columnOne, columnTwo);
        // The ratios split the row width roughly 63 to 37 between the license column and the date
        // column.
        detailsLayout.setExpandRatio(columnOne, 0.63F);
        detailsLayout.setExpandRatio(columnTwo, 0.37F);
        detailsLayout.setSizeFull();
    }

    @NotNull
    private VerticalLayout buildLicenseColumn(boolean notTrial, @NotNull String limit, boolean valid) {
        LicenseType type = this.license.getType();
        VerticalLayout columnOne = new CompactVerticalLayout();
        columnOne.setMargin(true);
        KeyLabel licenseTypeCaption = new KeyLabel("License Type");
        this.limitCaption.setValue(type.equals(LicenseType.CPU_LIMITED) ? "Maximum Cores" : "Maximum Connections");
        this.licenseTypeValue.addStyleName("hmq-dashboard-license-layout");
        this.editionCaption.setValue("Edition");
        // A CPU-limited license is labelled Evaluation or Commercial and takes its edition from
        // the license. A connection-limited license is always Commercial with the fixed edition
        // Enterprise. A trial gets only its type text and leaves editionValue unset.
        if(notTrial) {
            if (type.equals(LicenseType.CPU_LIMITED)) {
                if(license.asFeature().isEvaluation()) {
                    this.licenseTypeValue.setValue((valid ? "Valid, " : "Invalid, ") + "Evaluation License");
                }
                else {
                    this.licenseTypeValue.setValue((valid ? "Valid, " : "Invalid, ") + "Commercial License");
                }
                this.editionValue.setValue(license.asFeature().getEdition());
            }
            else {
                this.licenseTypeValue.setValue((valid ? "Valid, " : "Invalid, ") + "Commercial License");
                this.editionValue.setValue("Enterprise");
            }
        }
        else {
            this.licenseTypeValue.setValue("Trial license");
        }
        this.limitValue.setValue(limit);
        this.limitValue.addStyleName("hmq-dashboard-license-layout");
        columnOne.addComponents(licenseTypeCaption, this.licenseTypeValue, this.limitCaption, this.limitValue,
                editionCaption, editionValue);
        return columnOne;
    }

    @NotNull
    private VerticalLayout buildExpirationColumn(boolean notTrial, boolean valid) {
        VerticalLayout columnTwo = new CompactVerticalLayout();
        KeyLabel emptyRow = new KeyLabel();
        KeyLabel licenseExpirationCaption = new KeyLabel("License Expiration Date");
        this.supportExpirationCaption.setValue("Support Expiration Date");
        // The whole column is hidden for trials, so the empty strings written below for trials are
        // never displayed.
        columnTwo.setVisible(notTrial);
        // The icon is always the same OK icon; only its style switches between the good and bad
        // value styles to show validity.
        this.statusIcon.setIcon(ClientIcons.OK_ICON);
        this.statusIcon.setStyleName(valid ? "hmq-good-value" : "hmq-bad-value");

        this.licenseExpirationValue.setValue(notTrial ?
                this.license.getValidUntil().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) : "");
        this.licenseExpirationValue.addStyleName("hmq-dashboard-license-layout");
        // Support expiration is read through asStandard and only for non-trial connection-limited
        // licenses; every other case writes an empty string.
        this.supportExpirationValue.setValue(notTrial && this.license.getType() == LicenseType.CONNECTION_LIMITED ?
                this.license.asStandard().getExpiration().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) : "");
        // CPU-limited licenses hide both support expiration components and every other type shows
        // them, which matches the CPU help text that omits that entry.
        A:{
            switch(this.license.getType()) {
                case CPU_LIMITED:
                    this.supportExpirationCaption.setVisible(false);
                    this.supportExpirationValue.setVisible(false);
                    break A;
                default:
                    this.supportExpirationCaption.setVisible(true);
                    this.supportExpirationValue.setVisible(true);
                    break A;
            }
        }
        columnTwo.addComponents(emptyRow, this.statusIcon, licenseExpirationCaption, this.licenseExpirationValue,
                this.supportExpirationCaption, this.supportExpirationValue);
        return columnTwo;
    }

    @NotNull
    private HorizontalLayout buildUsageRow(@NotNull final String limit) {
        HorizontalLayout layoutFive = new CompactHorizontalLayout();
        // Shows used over limit, e.g. usedAmount 12 with limit Unlimited gives 12 / Unlimited.
        this.usageValue.setValue(this.numberFormat.format(this.usedAmount) + " / " + limit);
        layoutFive.addComponent(this.usageValue);
        layoutFive.setStyleName("hmq-dashboard-license-layout");
        return layoutFive;
    }

    @NotNull
    private HorizontalLayout buildProgressRow(@NotNull LicenseType type, long maximum) {
        HorizontalLayout progressLayout = new CompactHorizontalLayout();
        progressLayout.setSizeFull();
        progressLayout.setStyleName("hmq-key");

        if(type == LicenseType.CPU_LIMITED) {
            this.usageCaption.setValue("Cores Used");
        }
        else {
            this.usageCaption.setValue("Connections");
        }
        // A trial is passed as CONNECTION_LIMITED so updateProgress applies graded, ratio-based
        // styling to it, as it does for connection licenses.
        this.updateProgress(maximum, type == LicenseType.CPU_LIMITED ? type : LicenseType.CONNECTION_LIMITED);
        progressLayout.addComponents(this.usageCaption, this.progressBar);
        // The caption takes about a fifth of the row and the bar the rest.
        progressLayout.setExpandRatio(this.usageCaption, 0.2F);
        progressLayout.setExpandRatio(this.progressBar, 0.8F);
        return progressLayout;
    }

    private void buildFilenameRow(boolean notTrial) {
        this.filenameLayout.setVisible(notTrial);
        KeyLabel filenameCaption = new KeyLabel("Filename");
        // The license description is what gets displayed as the filename.
        this.filenameValue.setValue(notTrial ? this.license.getDescription() : "");
        this.filenameLayout.addComponents(filenameCaption, this.filenameValue);
    }

    @NotNull
    private HorizontalLayout buildActiveLicenseHeader() {
        Label licenseHeader = new Label("Active License Information");
        licenseHeader.setStyleName("hmq-sub-title");
        // Both help buttons are added and one is hidden, so the show methods can switch between
        // them by visibility alone.
        this.activeLayout.addComponent(licenseHeader);
        // Fills both buttons before they are attached to the header.
        this.setHelpTexts();
        this.activeLayout.addComponent(this.cpuLimitHelp);
        this.activeLayout.addComponent(this.connectionLimitHelp);
        if(this.license.getType() == LicenseType.CPU_LIMITED) {
            this.connectionLimitHelp.setVisible(false);
        }
        else {
            this.cpuLimitHelp.setVisible(false);
        }

        return this.activeLayout;
    }

    /**
     * The connection help gets eight entries, including support expiration. The CPU help gets
     * seven, without it, because those components are hidden for CPU-limited licenses.
     */
    private void setHelpTexts() {
        String infoText = "Here you can see your active connection limited license with its information.<br/>" + "<br/>";
        String infoTextCpuLimited = "Here you can see your active cpu limited license with its information.<br/>" + "<br/>";
        
        String usedConnections = "<font>Connections</font><br/>The amount of concurrent connections / maximum " +
                "connections";
        String usedCores = "<font>Cores Used</font><br/>The amount of used CPU cores / maximum " +
                "CPU cores";
        String type = "<font>License Type</font><br/>The type of the license. A 'Commercial License' can be 'Valid' " +
                "or 'Invalid' dependent on the 'License Expiration Date'. A 'Trial License' is always valid.";
        String limit = "<font>Maximum Connections</font><br/>The maximum amount of concurrent connections this " +
                "license allows";


        String limitCores = "<font>Maximum Cores</font><br/>The maximum amount of CPU cores this license allows";
        String edition = "<font>Edition</font><br/>The only available edition is 'Enterprise'";
        String filename = "<font>Filename</font><br/>The filename of this license";
        String licenseExpire = "<font>License Expiration Date</font><br/>The date until this license is valid";
        String supportExpire = "<font>Support Expiration Date</font><br/>The date until this license is supported";
        this.connectionLimitHelp.addTextLines(infoText, usedConnections, type, limit, edition, filename,
                licenseExpire, supportExpire);
        this.cpuLimitHelp.addTextLines(infoTextCpuLimited, usedCores, type, limitCores, edition, filename,
                licenseExpire);
    }

    /**
     * The message is always set; only the panel's visibility and the eval style on this layout
     * depend on trial status.
     */
    private void updateTrialWarning(boolean notTrial) {
        this.trialWarning.addStyleName("hmq-warning-border");
        this.trialWarning.getMessageLabel().setValue("You are currently using " +
                "HiveMQ with a trial license, which is limited to max 25 simultaneous connections. " +
                "</br></br>Please contact <a href=\'mailTo:sales@vendor.example\'>sales@vendor.example</a> to purchase a " +
                " license.");
        this.trialWarning.getTitleLabel().setVisible(false);
        this.trialWarning.setVisible(!notTrial);
        if(!notTrial) {
            this.addStyleName("eval");
        }
        else {
            this.removeStyleName("eval");
        }
    }

    /**
     * Dispatches on the new license's type. The license field keeps the constructor's value, and
     * each show method reads only its arguments.
     */
    void updateLicense(@NotNull LicenseBase license, long connections, int cores) {
        LicenseType type = license.getType();
        A:{
            switch (type) {
                case CPU_LIMITED:
                    this.showCpuLicense(license, cores);
                    return;
                case CONNECTION_LIMITED:
                    this.showConnectionLicense(license, connections);
                    break A;
                case TRIAL:
                    this.showTrialLicense(license, connections);
                    break A;
            }
        }
    }

    private void showTrialLicense(@NotNull LicenseBase license, long connections) {
        // Set before updateProgress, which divides this value by maximum.
        this.usedAmount = connections;
        long maximum = license.asStandard().getLimit();
        String limit = maximum == 0L ? "Unlimited" : this.numberFormat.format(maximum);

        this.trialWarning.setVisible(true);
        this.addStyleName("eval");
        this.updateProgress(maximum, LicenseType.CONNECTION_LIMITED);
        this.usageValue.setValue(this.numberFormat.format(connections) + " / " + limit);
        this.usageCaption.setValue("Connections");
        this.limitCaption.setValue("Maximum Connections");
        // Index 1 is the expiration column, because buildDetailsLayout adds exactly two columns
        // with that column second.
        this.detailsLayout.getComponent(1).setVisible(false);
        this.filenameLayout.setVisible(false);
        this.licenseTypeValue.setValue("Trial License");
        this.limitValue.setValue(limit);
        this.cpuLimitHelp.setVisible(false);
        this.connectionLimitHelp.setVisible(true);
    }

    private void showConnectionLicense(@NotNull LicenseBase license, long connections) {
        // Set first because updateProgress divides it by maximum.
        this.usedAmount = connections;
        ConnectionLimit limit = license.asStandard();
        long maximum = limit.getLimit();
        String maximumStr = maximum == 0L ? "Unlimited" : this.numberFormat.format(maximum);
        this.trialWarning.setVisible(false);
        this.removeStyleName("eval");
        this.updateProgress(maximum, LicenseType.CONNECTION_LIMITED);
        this.usageValue.setValue(this.numberFormat.format(connections) + " / " + maximumStr);
        this.usageCaption.setValue("Connections");
        this.limitCaption.setValue("Maximum Connections");
        // Same validity rule as buildDetailsLayout: the expiry must be strictly after now.
        boolean valid = license.getValidUntil().isAfter(LocalDateTime.now());
        this.detailsLayout.getComponent(1).setVisible(true);
        this.filenameLayout.setVisible(true);
        this.licenseTypeValue.setValue((valid ? "Valid, " : "Invalid, ") + "Commercial License");
        this.statusIcon.setStyleName(valid ? "hmq-good-value" : "hmq-bad-value");
        this.licenseExpirationValue.setValue(license.getValidUntil().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        LocalDateTime time = limit.getExpiration();
        // Throws a NullPointerException when the support expiration is missing, before any label
        // is formatted with it.
        Preconditions.checkNotNull(time);
        this.supportExpirationValue.setValue(time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        this.supportExpirationValue.setVisible(true);
        this.supportExpirationCaption.setVisible(true);
        this.filenameValue.setValue(license.getDescription());
        this.limitValue.setValue(maximumStr);
        this.editionValue.setValue("Enterprise");
        this.cpuLimitHelp.setVisible(false);
        this.connectionLimitHelp.setVisible(true);
    }

    private void showCpuLicense(@NotNull LicenseBase license, int cores) {
        // Cores replace the connection count as the progress numerator.
        this.usedAmount = (long) cores;
        long cpuLimit = license.asFeature().getCores();
        this.updateProgress(cpuLimit, LicenseType.CPU_LIMITED);
        // Usage reads cores over core limit, e.g. 6 used of 8 gives 6 / 8.
        this.usageValue.setValue(this.numberFormat.format(cores) + " / " + this.numberFormat.format(cpuLimit));
        boolean valid = license.getValidUntil().isAfter(LocalDateTime.now());
        if(license.asFeature().isEvaluation()) {
            this.licenseTypeValue.setValue((valid ? "Valid, " : "Invalid, ") + "Evaluation License");
        }
        else {
            this.licenseTypeValue.setValue((valid ? "Valid, " : "Invalid, ") + "Commercial License");
        }
        // The limit is written as a plain number here, not through numberFormat.
        this.limitValue.setValue("" + cpuLimit);
        this.editionValue.setValue(license.asFeature().getEdition());
        this.supportExpirationValue.setVisible(false);
        this.supportExpirationCaption.setVisible(false);
        this.trialWarning.setVisible(false);
        this.filenameLayout.setVisible(true);
        this.filenameValue.setValue(license.getDescription());
        // Re-shows the expiration column in case a previous trial update hid it.
        this.detailsLayout.getComponent(1).setVisible(true);
        this.usageCaption.setValue("Cores Used");
        this.limitCaption.setValue("Maximum Cores");
        this.removeStyleName("eval");
        this.cpuLimitHelp.setVisible(true);
        this.connectionLimitHelp.setVisible(false);
    }

    /**
     * For connection limits, the ratio itself is passed to UiUtils.styleProgressBar, so the style
     * can follow how full the bar is. For core limits, the style receives only 0 when within the
     * limit or 1 when over it. For example, 30 of 100 connections gives 0.3, and 10 cores of 8
     * gives a value of 1.25 styled with 1.0. A zero maximum skips the division, so no infinite or
     * NaN value is set, and it hides the bar.
     */
    private void updateProgress(long maximum, @NotNull LicenseType type) {
        if (type == LicenseType.CONNECTION_LIMITED) {
            if(maximum != 0L) {
                float progress = (float)this.usedAmount / (float)maximum;
                this.progressBar.setValue(progress);
                UiUtils.styleProgressBar(this.progressBar, progress);
            }
            this.progressBar.setVisible(maximum != 0L);
        }
        else {
            if(maximum != 0L) {
                float progress = (float)this.usedAmount/ (float)maximum;
                this.progressBar.setValue(progress);
                // cores are only styled as within or over the limit
                if (this.usedAmount <= maximum) {
                    UiUtils.styleProgressBar(this.progressBar, 0.0F);
                } else {
                    UiUtils.styleProgressBar(this.progressBar, 1.0F);
                }
            }
            this.progressBar.setVisible(maximum != 0L);
        }
    }
}
