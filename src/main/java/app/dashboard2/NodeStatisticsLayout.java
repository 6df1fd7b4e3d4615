/*
 * Shows cluster statistics as a tab sheet with one tab per node, under a header with a help
 * button. nodeTabs maps each node id to its tab and mirrors the tabs in tabSheet. updateNodes
 * replaces the stats map, removes tabs whose node is gone, then updates existing tabs in place and
 * appends tabs for new nodes. The current node's tab title gets a star, and a newly created tab
 * for selectedNodeId becomes the selected tab.
 */
package app.dashboard2;

import app.layout.CompactHorizontalLayout;
import app.packet.HelpButton;

import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import statistics.NodeStats;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodeStatisticsLayout extends VerticalLayout {

    /**
     * Not final because updateNodes replaces it with each new snapshot; addNodeTabs and
     * removeStaleTabs read it.
     */
    private Map<String, NodeStats> nodeStats;
    private final Map<String, NodeStatisticsTab> nodeTabs;
    private final TabSheet tabSheet;
    private final String currentNodeId;
    private final UI ui;
    private final NumberFormat numberFormat;
    private final String selectedNodeId;


    public NodeStatisticsLayout(final Map<String, NodeStats> nodeStats, final String currentNodeId, String selectedNodeId, final UI ui) {
        this.nodeStats = nodeStats;
        this.currentNodeId = currentNodeId;
        this.selectedNodeId = selectedNodeId;
        this.ui = ui;
        // Numbers in every tab are formatted for the browser's locale.
        numberFormat = NumberFormat.getInstance(ui.getPage().getWebBrowser().getLocale());
        nodeTabs = new HashMap<>();
        tabSheet = new TabSheet();

        final String styleName = "hmq-dashboard-node-statistics";
        setStyleName(styleName);
        setMargin(true);

        buildLayout();
    }

    public void updateNodes(final Map<String, NodeStats> nodeStats) {
        this.nodeStats = nodeStats;
        // Stale tabs are removed before adding, because addNodeTabs looks only at nodeTabs to
        // decide between updating and creating.
        removeStaleTabs();
        addNodeTabs();
    }

    private void buildLayout() {
        final HorizontalLayout headerLayout = new CompactHorizontalLayout();
        final Label uptimeLabel = new Label("Statistics per Cluster Node");
        uptimeLabel.setStyleName("hmq-sub-title");
        headerLayout.addComponent(uptimeLabel);
        final HelpButton helpButton = buildHelpPanel();
        headerLayout.addComponent(helpButton);
        super.addComponent(headerLayout);
        this.tabSheet.setStyleName("framed");
        this.tabSheet.setSizeFull();
        // At build time nodeTabs is empty, so every node in the initial map gets a new tab.
        this.addNodeTabs();
        addComponent(this.tabSheet);
    }

    private HelpButton buildHelpPanel() {
        final HelpButton helpButton = new HelpButton("Statistics per Cluster Node", this.ui);
        final String infoText = "Here you can see statistics of every connected cluster node. The node marked with a <font>*</font> is the node of " +
                "the current dashboard view. To have a look at another node's statistics just click on the " +
                "node name above. All statistics are just for the selected node.<br/>" + "<br/>";
        final String cpu = "<font>CPU</font><br/>The total cpu usage of all available cores";
        final String heap = "<font>JVM Memory</font><br/>The amount of the JVM memory heap space used/total";
        final String disc = "<font>Disc Space</font><br/>The amount of disk space used/total where the hivemq data " +
                "folder is located";
        final String runningSince = "<font>Running Since</font><br/>The startup time of this node";
        final String inboundPublish = "<font>Total Inbound Publish Messages</font><br/>The amount of total inbound publish messages";
        final String outboundPublish = "<font>Total Outbound Publish Messages</font><br/>The amount of total outbound publish messages";
        final String hiveMQVersion = "<font>HiveMQ Version</font><br/>The HiveMQ version of this node";
        final String hostname = "<font>Hostname</font><br/>The network hostname of this node";
        final String reads = "<font>Total Inbound Volume</font><br/>The amount of bytes of MQTT messages incoming total";
        final String writes = "<font>Total Outbound Volume</font><br/>The amount of bytes of MQTT messages outgoing total";
        final String networkReads = "<font>Inbound Network Traffic</font><br/>The amount of bytes of MQTT messages incoming per second";
        final String networkWrites = "<font>Outbound Network Traffic</font><br/>The amount of bytes of MQTT messages outgoing per second";

        helpButton.addTextLines(infoText, cpu, heap, disc, runningSince, inboundPublish, outboundPublish,
                hiveMQVersion, hostname, reads, writes, networkReads, networkWrites);
        return helpButton;
    }

    private void addNodeTabs() {
        // New tabs are appended in the key iteration order of the given map.
        for(final String nodeId : this.nodeStats.keySet()) {
            if(this.nodeTabs.containsKey(nodeId)) {
                NodeStatisticsTab nodeTab = this.nodeTabs.get(nodeId);
                nodeTab.update(this.nodeStats.get(nodeId));
            }
            else {
                final NodeStatisticsTab nodeTab = new NodeStatisticsTab(this.nodeStats.get(nodeId), this.numberFormat);
                this.nodeTabs.put(nodeId, nodeTab);
                // the node of the current dashboard view is marked with a star
                this.tabSheet.addTab(nodeTab, nodeId.equals(this.currentNodeId) ? nodeId + '*' : nodeId);
                // Selection happens only when a tab is created, so later updates do not move the
                // user's current selection.
                if (nodeId.equals(this.selectedNodeId)) {
                    this.tabSheet.setSelectedTab(nodeTab);
                }
            }
        }
    }

    private void removeStaleTabs() {
        // Ids are collected first and removed afterwards, because removing from the HashMap while
        // iterating its keySet would throw ConcurrentModificationException.
        final List<String> removedNodes = new ArrayList<>();
        for(final String nodeTabId : this.nodeTabs.keySet()) {
            if(!this.nodeStats.containsKey(nodeTabId)) {
                removedNodes.add(nodeTabId);
            }
        }
        for(final String removedNode : removedNodes) {
            this.tabSheet.removeComponent(this.nodeTabs.get(removedNode));
            this.nodeTabs.remove(removedNode);
        }
    }
}
