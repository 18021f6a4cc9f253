<%-- Included by layout:resizePanelResources: the styles of the resize panel groups. --%>
<style type="text/css">
.resizePanelGroup { display: flex; width: 100%; height: 100%; }
.resizePanelsHorizontal { flex-direction: row; }
.resizePanelsVertical { flex-direction: column; }
.resizePanel { flex: none; }
.resizePanelRest { flex: 1 1 auto; }
.resizePanelsHorizontal > .resizePanelHandle { flex: none; width: 4px; cursor: col-resize; background: #ccc; }
.resizePanelsVertical > .resizePanelHandle { flex: none; height: 4px; cursor: row-resize; background: #ccc; }
</style>
