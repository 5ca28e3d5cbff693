<?xml version="1.0" encoding="ISO-8859-1"?><Collection>
    <Scene id="0">
        <name>1</name>
    </Scene>
    <Scene id="1">
        <name>2</name>
    </Scene>
    <Scene id="2">
        <name>3</name>
    </Scene>
    <Scene id="3">
        <name>4</name>
    </Scene>
    <Scene id="4">
        <name>5</name>
    </Scene>
    <Scene id="5">
        <name>6</name>
    </Scene>
    <Scene id="6">
        <name>7</name>
    </Scene>
    <Scene id="7">
        <name>8</name>
    </Scene>
    <Scene id="8">
        <name>9</name>
    </Scene>
    <Scene id="9">
        <name>10</name>
    </Scene>
    <Scene id="10">
        <name>11</name>
    </Scene>
    <Scene id="11">
        <name>12</name>
    </Scene>
    <Scene id="12">
        <name>13</name>
    </Scene>
    <Scene id="13">
        <name>14</name>
    </Scene>
    <Scene id="14">
        <name>15</name>
    </Scene>
    <Scene id="15">
        <name>16</name>
    </Scene>
    <system numchannels="32" needs="1.12" numgroups="1" breaktime="100" maketime="10" ipt="100" ict="0" minchover="0" autodimm="1" useswitch="1" dimmpm="6" dimmtime="30" ga_stages="1" ga_offset="0" switch1="0" switch2="0" scenes_recall="1" groups_dimm="1" groups_set="0"/>
    <Panel>
        <group id="0">None</group>
    </Panel>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
    <Sequence/>
</Collection>
